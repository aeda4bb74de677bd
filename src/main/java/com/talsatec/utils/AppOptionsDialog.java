/*
 * A full-width options sheet anchored to the bottom of the screen, which back-press and outside
 * taps cannot cancel. It offers an optional header, up to five option rows and a back row. The
 * chained setters route through setOption, which shows the row and applies the app typeface in
 * bold. setOption also sets the text, stores the string resource id as the view's tag, and
 * registers this dialog as the click handler. On a click, the caller's listener runs first. The
 * dialog then dismisses itself for the back row, or for any row once setAutoDismiss was called.
 */
package com.talsatec.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;

public class AppOptionsDialog extends Dialog implements View.OnClickListener {

    private LinearLayout option_header;
    private LinearLayout option_one;
    private LinearLayout option_two;
    private LinearLayout option_three;
    private LinearLayout option_four;
    private LinearLayout option_five;

    private TextView tv_header;
    private TextView tv_back;
    private TextView tv_one;
    private TextView tv_two;
    private TextView tv_three;
    private TextView tv_four;
    private TextView tv_five;
    private Typeface mTypeFace;
    private boolean autoDismiss;
    /**
     * May be null, in which case clicks only perform the dialog's own dismissal logic.
     */
    private View.OnClickListener onClickListener;

    public AppOptionsDialog(@NonNull Context context)
    {
        this(context,null);
    }

    public AppOptionsDialog(@NonNull Context context, View.OnClickListener listener)
    {
        super(context, R.style.dialogSlideAnim);
        this.onClickListener = listener;
        if(context instanceof Activity) {
            // An owner activity is set only when the context is an Activity; other contexts leave
            // it unset.
            this.setOwnerActivity((Activity) context);
        }
        // The window and content view must exist before initializeView looks up views, and the
        // typeface must be loaded before any setter runs.
        setUpWindow();
        initializeView();
        initializeVariables();
        // Back-press and outside taps cannot close the dialog, so it closes only through dismiss
        // calls such as those in onClick.
        setCancelable(false);
    }

    private void setUpWindow() {

        // Must come before setContentView; Android rejects requesting window features after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);
        Window window = getWindow();
        if(window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Existing attributes are copied first so that only width and height change and the
            // rest of the window's attributes are kept.
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        }

    }

    private void initializeView() {
        option_header = (LinearLayout) findViewById(R.id.option_header);
        tv_header = (TextView) findViewById(R.id.tv_header);

        tv_back = (TextView) findViewById(R.id.tv_back);

        option_one = (LinearLayout) findViewById(R.id.option_one);
        option_two = (LinearLayout) findViewById(R.id.option_two);
        option_three = (LinearLayout) findViewById(R.id.option_three);
        option_four = (LinearLayout) findViewById(R.id.option_four);
        option_five = (LinearLayout) findViewById(R.id.option_five);

        tv_one = (TextView) findViewById(R.id.tv_one);
        tv_two = (TextView) findViewById(R.id.tv_two);
        tv_three = (TextView) findViewById(R.id.tv_three);
        tv_four = (TextView) findViewById(R.id.tv_four);
        tv_five = (TextView) findViewById(R.id.tv_five);

    }

    private void initializeVariables() {
        // Loaded once; every setter applies this same typeface.
        mTypeFace = MainApplication.getInstance().getAppTypeFace();

    }



    public AppOptionsDialog setHeaderText(CharSequence header) {
        option_header.setVisibility(View.VISIBLE);
        // The text overload uses the typeface's normal weight, while the resource-id overload
        // below applies bold.
        tv_header.setTypeface(mTypeFace);
        tv_header.setText(header);
        return this;
    }

    public AppOptionsDialog setHeaderText(int resId) {
        option_header.setVisibility(View.VISIBLE);
        tv_header.setTypeface(mTypeFace,Typeface.BOLD);
        tv_header.setText(resId);
        return this;
    }

    public AppOptionsDialog setOptionOne(int resId,@ColorRes int... color) {
        setOption(option_one,tv_one,resId,color);
        return this;
    }

    public AppOptionsDialog setOptionTwo(int resId,@ColorRes int... color) {
        setOption(option_two,tv_two,resId,color);
        return this;
    }

    /**
     * Options three to five are protected, so only subclasses or classes in this package can show
     * them.
     */
    protected AppOptionsDialog setOptionThree(int resId,@ColorRes int... color) {
        setOption(option_three,tv_three,resId,color);
        return this;
    }

    protected AppOptionsDialog setOptionFour(int resId,@ColorRes int... color) {
        setOption(option_four,tv_four,resId,color);
        return this;
    }

    protected AppOptionsDialog setOptionFive(int resId,@ColorRes int... color) {
        setOption(option_five,tv_five,resId,color);
        return this;
    }

    public AppOptionsDialog setOptionBack( int resId,@ColorRes int... color) {
        // The back row has no wrapping layout, so a null layout makes setOption change only the
        // TextView's visibility.
        setOption(null,tv_back, resId,color);
        return this;
    }

    public AppOptionsDialog setAutoDismiss()
    {
        this.autoDismiss = true;
        return this;
    }

    private void setOption(LinearLayout layout, TextView textView, int resId, @ColorRes int... color) {
        if(layout!=null)
            layout.setVisibility(View.VISIBLE);

        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(mTypeFace,Typeface.BOLD);
        textView.setText(resId);
        // The string resource id stored as the tag lets the caller's listener tell which option
        // was tapped, through getTag.
        textView.setTag(resId);
        textView.setOnClickListener(this);
        // Only the first color argument is used; with none given, the varargs array is empty and
        // the text keeps its layout color.
        if(color!=null && color.length!=0) {
            int color_res = ContextCompat.getColor(getContext(), color[0]);
            textView.setTextColor(color_res);
        }

    }


    @Override
    public void onClick(View v) {
        // The caller's listener runs before any dismissal, so it still sees the dialog showing.
        if(onClickListener!=null)
            onClickListener.onClick(v);

        switch (v.getId()) {
            // The back row always closes the dialog, even when auto-dismiss was not set.
            case R.id.tv_back:
                dismiss();
                break;
        }


        // With auto-dismiss set, every registered row closes the dialog after the listener runs.
        if (autoDismiss) {
            dismiss();
        }
    }


}
