/*
 * Settings dialog for the text tab with three rows of color swatches: one for text color and two
 * background rows that act as a single choice. Each row shares one click handler that moves the
 * highlight ring and reports the chosen color through OnTextSettingChangeListener, which is the
 * TextTabView passed in. Background colors reach the listener with their alpha halved. Opening and
 * closing are also reported, and defaults are applied at the end of construction by clicking
 * swatches in code.
 */
package com.talsatec.app.waferTab.chat.editor.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.views.DrawingCircle;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.EditorSettingsDialog;
import com.talsatec.enums.COLOR;

public class TextEditorSettingsDialog extends EditorSettingsDialog{

    /**
     * Multiplier applied to a background color's alpha before it is reported; 0.5 halves it.
     */
    private static final float ALPHA_FACTOR = 0.5f;

    private final LinearLayout liner_text_color, liner_bg_one, liner_bg_two;

    private OnTextSettingChangeListener onTextSettingChangeListener;

    private final ChatActivity activity;

    public TextEditorSettingsDialog(ChatActivity activity, TextTabView textTabView) {
        super(activity, R.layout.dialog_editor_text_settings);

        this.activity = activity;

        // The tab view must implement the listener; it receives callbacks from the constructor
        // onward, because onDefaultSetting clicks swatches before the dialog is shown.
        onTextSettingChangeListener = textTabView;

        liner_text_color = (LinearLayout) findViewById(R.id.liner_text_color);
        liner_bg_one = (LinearLayout) findViewById(R.id.liner_bg_one);
        liner_bg_two = (LinearLayout) findViewById(R.id.liner_bg_two);

        Typeface faceRegular = MainApplication.getInstance().getAppTypeFace();

        TextView tv_background_color = (TextView) findViewById(R.id.tv_background_color);
        tv_background_color.setTypeface(faceRegular);

        TextView tv_text_color = (TextView) findViewById(R.id.tv_text_color);
        tv_text_color.setTypeface(faceRegular);

        addTextColorView();
        addTextBackgroundColorViewOne();
        addTextBackgroundColorViewTwo();

        onDefaultSetting();
    }

    private void addTextColorView() {
        TextColorClick textColorClick = new TextColorClick();
        int colorOptions = DrawingCircle.getColorOptions();
        // Child index equals palette index here, which onDefaultSetting relies on when it picks a
        // swatch with getChildAt.
        for (int index = 0; index < colorOptions; index++) {
            View innerColorView = DrawingCircle.getColorView(activity, index);
            liner_text_color.addView(innerColorView);
            innerColorView.setOnClickListener(textColorClick);
        }
    }

    private void addTextBackgroundColorViewOne() {
        TextBackgroundColorClick bgColClick = new TextBackgroundColorClick(liner_bg_one, liner_bg_two, false);
        int colorOptions = DrawingCircle.getColorOptions();
        for (int index = 0; index < colorOptions; index++) {
            View innerColorView = DrawingCircle.getColorView(activity, index);
            liner_bg_one.addView(innerColorView);
            innerColorView.setOnClickListener(bgColClick);
        }
    }

    private void addTextBackgroundColorViewTwo() {
        TextBackgroundColorClick bgColClick = new TextBackgroundColorClick(liner_bg_two, liner_bg_one, true);
        // The second background row uses the separate background palette, so its positions are
        // resolved with getBGColor.
        int colorOptions = DrawingCircle.getBGColorOptions();
        for (int index = 0; index < colorOptions; index++) {
            View innerColorView = DrawingCircle.getBGColorView(activity,index);
            liner_bg_two.addView(innerColorView);
            innerColorView.setOnClickListener(bgColClick);
        }
    }

    @Override
    public void show(){
        onTextSettingChangeListener.onSettingDialogOpen(true);
        super.show();
    }

    @Override
    public void dismiss(){
        onTextSettingChangeListener.onSettingDialogOpen(false);
        super.dismiss();
    }

    @Override
    public void onDefaultSetting(){
        // Each default is applied by clicking the swatch, so highlights and listener callbacks run
        // exactly as for a user tap.
        int defTextColor = DrawingCircle.getIndexForColor(COLOR.WHITE);
        int defBgColor = DrawingCircle.getIndexForColor(COLOR.BLACK);
        int defLastResort = DrawingCircle.getIndexForBGColor(COLOR.GRAY_SETTINGS);

        liner_text_color.getChildAt(defTextColor).callOnClick();
        // Row two is clicked before row one so the black swatch is applied last: it clears the
        // gray highlight, and its color is the last background reported.
        liner_bg_two.getChildAt(defLastResort).callOnClick();
        liner_bg_one.getChildAt(defBgColor).callOnClick();
    }

    /**
     * Highlights the tapped swatch and clears every swatch in the other background row.
     * Positions index the palette given by the background flag.
     */
    private class TextBackgroundColorClick implements View.OnClickListener {

        private final LinearLayout selectedRow, otherRow;
        /**
         * True for the row built from the background palette, choosing getBGColor over getColor.
         */
        private boolean background;

        TextBackgroundColorClick(LinearLayout selectedRow, LinearLayout otherRow, boolean background) {
            this.selectedRow = selectedRow;
            this.otherRow= otherRow;
            this.background= background;
        }

        @Override
        public void onClick(View v) {
            int selectedPosition = DrawingCircle.getPosition(v);

            for (int i = 0; i < selectedRow.getChildCount(); i++) {
                View child = selectedRow.getChildAt(i);
                int position = DrawingCircle.getPosition(child);
                toggleHighlight(child, position, selectedPosition);
            }
            for (int i = 0; i < otherRow.getChildCount(); i++) {
                View otherChild = otherRow.getChildAt(i);
                // Passing -1 as the position hides every swatch in the other row whenever the
                // selected position is not -1.
                toggleHighlight(otherChild, -1, selectedPosition);
            }
            COLOR selectedColor = background ? DrawingCircle.getBGColor(selectedPosition) : DrawingCircle.getColor(selectedPosition);
            // Only the background is made translucent; text color is reported as the COLOR value
            // with its alpha unchanged.
            int halfTransparentColor = changeAlpha(selectedColor, ALPHA_FACTOR);
            onTextSettingChangeListener.onTextBgChange(halfTransparentColor);
        }
    }

    private class TextColorClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int selectedPosition = DrawingCircle.getPosition(v);

            // Shows the highlight ring on the swatch whose position matches the tap and hides it
            // on all others in the row.
            for (int i = 0; i < liner_text_color.getChildCount(); i++) {
                View child = liner_text_color.getChildAt(i);
                int position = DrawingCircle.getPosition(child);
                toggleHighlight(child, position, selectedPosition);
            }
            COLOR selectedColor = DrawingCircle.getColor(selectedPosition);
            onTextSettingChangeListener.onTextColorChange(selectedColor);
        }
    }

    private void toggleHighlight(View child, int position, int selectedPosition) {
        // Each swatch's iv_small_circle child is the selection ring; INVISIBLE keeps its space, so
        // the row layout does not shift.
        View smallCircle = child.findViewById(R.id.iv_small_circle);

        if (selectedPosition == position) {
            smallCircle.setVisibility(View.VISIBLE);
        } else {
            smallCircle.setVisibility(View.INVISIBLE);
        }
    }

    private int changeAlpha(COLOR color, float factor) {
        int originalColor = color.get();
        int aAlpha = Color.alpha(originalColor);
        int rRed = Color.red(originalColor);
        int gGreen = Color.green(originalColor);
        int bBlue = Color.blue(originalColor);

        // Red, green and blue are kept; only alpha is scaled and rounded, so an opaque 255 becomes
        // round(127.5) = 128.
        float halvedAlpha = (float) aAlpha * factor;
        aAlpha = Math.round(halvedAlpha);

        return Color.argb(aAlpha, rRed, gGreen, bBlue);
    }

    /**
     * Implemented by the text tab; onTextBgChange receives a packed ARGB int already made
     * translucent, while onTextColorChange receives the COLOR itself.
     */
    interface OnTextSettingChangeListener {
        void onSettingDialogOpen(boolean bOpen);

        void onTextColorChange(COLOR color);

        void onTextBgChange(int halvedColor);
    }
}
