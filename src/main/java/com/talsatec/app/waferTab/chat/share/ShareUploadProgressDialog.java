/*
 * Shows a non-cancelable dialog that reports how a share is going. It starts with a spinner and an
 * upload or link message, then moves to a success, link-copied or failure message with one button.
 * Each state method swaps the spinner, message and button text, and calls show only when the
 * dialog is not already visible, so one instance can be moved from state to state. The button
 * closes the owning ShareMessageDialog if that is showing, and otherwise closes this dialog.
 */
package com.talsatec.app.waferTab.chat.share;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.talsatec.MainApplication;
import com.talsatec.R;

class ShareUploadProgressDialog extends Dialog implements View.OnClickListener
{
    private final CircularProgressView circularProgressbar;
    private final TextView tv_message_not_wafer;
    private final LinearLayout liner_message;
    private final TextView tv_next_time;

    /**
     * Parent dialog: its context builds this dialog, and onClick dismisses it in preference to
     * this one.
     */
    private final ShareMessageDialog shareMessageDialog;

    ShareUploadProgressDialog(@NonNull ShareMessageDialog shareMessageDialog)
    {
        super(shareMessageDialog.getContext());
        this.shareMessageDialog = shareMessageDialog;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_social_message);
        // Back presses and outside touches do not close the dialog; the button handled in onClick
        // is the way out.
        setCancelable(false);

        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        tv_next_time = (TextView) findViewById(R.id.tv_next_time);
        // The button starts as cancel. onSuccess and onLinkCreated relabel it great, and onFailed
        // relabels it try again, but onClick behaves the same under every label.
        tv_next_time.setText(getContext().getResources().getString(R.string.cancel));
        tv_next_time.setTypeface(typeface);
        tv_next_time.setOnClickListener(this);

        liner_message = (LinearLayout) findViewById(R.id.liner_message);
        circularProgressbar = (CircularProgressView) findViewById(R.id.circularProgressbar);
        tv_message_not_wafer = (TextView) findViewById(R.id.tv_message_not_wafer);
        tv_message_not_wafer.setTypeface(typeface, Typeface.BOLD);

        Window window = getWindow();
        if (window != null)
        {
            // A transparent window background lets the layout's own shapes show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // The current attributes are copied first, so only width and height change: full
            // screen width, height that wraps the content, centered.
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Button visibility, text and background are left as the previous state set them.
     */
    void showUploading()
    {
        circularProgressbar.setVisibility(View.VISIBLE);
        tv_message_not_wafer.setText(getContext().getString(R.string.share_wafer_message_progress));
        // The guard lets a visible dialog just update its text, without calling show again.
        if (!isShowing())
        {
            show();
        }
    }

    void showLinkCreation()
    {
        circularProgressbar.setVisibility(View.VISIBLE);
        tv_message_not_wafer.setText(getContext().getString(R.string.non_wafer_share_message_progress));
        if (!isShowing())
        {
            show();
        }
    }

    private void setLayoutParams()
    {
        // Height 0 with weight 2.5 makes the message area take its weighted share of the parent's
        // spare height. Only onSuccess applies it.
        LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.5f);
        liner_message.setLayoutParams(layoutParams);
    }

    void onSuccess()
    {
        setLayoutParams();
        circularProgressbar.setVisibility(View.GONE);
        tv_message_not_wafer.setText(getContext().getString(R.string.success_post_share));

        // The rounded white background is set for the success and link states only; onFailed keeps
        // whatever background the button already has.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.xml_white_rounded_corner);
        tv_next_time.setBackground(drawable);
        tv_next_time.setVisibility(View.VISIBLE);
        tv_next_time.setText(getContext().getResources().getString(R.string.great));

        if (!isShowing())
        {
            show();
        }
    }

    void onLinkCreated()
    {
        circularProgressbar.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.xml_white_rounded_corner);
        tv_next_time.setBackground(drawable);
        tv_next_time.setText(getContext().getString(R.string.great));
        tv_next_time.setVisibility(View.VISIBLE);
        tv_message_not_wafer.setText(getContext().getString(R.string.non_wafer_link_message_clipboard));

        if (!isShowing())
        {
            show();
        }
    }

    void onFailed()
    {
        circularProgressbar.setVisibility(View.GONE);

        tv_message_not_wafer.setText(getContext().getString(R.string.issue_sharing_post));
        tv_next_time.setVisibility(View.VISIBLE);
        tv_next_time.setText(getContext().getString(R.string.try_again));
        if (!isShowing())
        {
            show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Parent is checked first; this dialog is dismissed directly only when the parent is no
        // longer showing.
        if (shareMessageDialog.isShowing())
        {
            shareMessageDialog.dismiss();
        }
        else
        {
            dismiss();
        }
    }
}
