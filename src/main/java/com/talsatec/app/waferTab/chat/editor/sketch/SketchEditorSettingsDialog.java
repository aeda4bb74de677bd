/*
 * Settings dialog for the sketch tab: it builds a row of color circles and a brush-size seek bar,
 * and forwards each choice to a SketchSettingsDelegate, which is the sketch tab view passed in.
 * Construction finds the views, attaches the seek bar listener and then applies the defaults,
 * which selects the default color by simulating a click on its circle. Clicking a circle shows the
 * small highlight on that circle only and reports its COLOR. Moving the seek bar reports a brush
 * size that is never below 3.
 */
package com.talsatec.app.waferTab.chat.editor.sketch;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.views.DrawingCircle;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.EditorSettingsDialog;
import com.talsatec.enums.COLOR;

public class SketchEditorSettingsDialog extends EditorSettingsDialog implements
                SeekBar.OnSeekBarChangeListener {

        static final COLOR DEFAULT_SKETCH_COLOR = COLOR.PURPLE;
        static final int DEFAULT_SKETCH_BRUSH_SIZE = 6;
        /**
         * Lower bound for the reported brush size; seek bar values below it are raised to it.
         */
        private static final int BRUSH_MIN_VALUE = 3;
        private final ChatActivity activity;
        private LinearLayout liner_color_panel;
        private SeekBar brushSizeSeekBar;
        private SketchSettingsDelegate sketchSettingsDelegate;

        public SketchEditorSettingsDialog(ChatActivity activity, SketchTabView sketchTabView) {
            super(activity, R.layout.dialog_editor_sketch_settings);

            this.activity = activity;
            this.sketchSettingsDelegate = sketchTabView;

            // Views must be found before the listener is attached and before onDefaultSetting,
            // which reads both the seek bar and the color panel.
            initializeViews();

            this.brushSizeSeekBar.setOnSeekBarChangeListener(this);

            // Runs after the circles have their click listeners, so the simulated default click
            // reaches onViewClicked and the delegate.
            onDefaultSetting();
        }

        private void initializeViews() {
            this.liner_color_panel = (LinearLayout) findViewById(R.id.liner_color_panel);
            liner_color_panel.setGravity(Gravity.CENTER);

            this.brushSizeSeekBar = (SeekBar) findViewById(R.id.seek_brush_size);
            brushSizeSeekBar.setProgress(DEFAULT_SKETCH_BRUSH_SIZE);

            final Typeface typeface = MainApplication.getInstance().getAppTypeFace();
            ((TextView) findViewById(R.id.tv_brush_size)).setTypeface(typeface);
            ((TextView) findViewById(R.id.tv_brush_color)).setTypeface(typeface);

            addCircleView();
        }

        private void addCircleView() {

            final int colorOptions = DrawingCircle.getColorOptions();
            for (int index = 0; index < colorOptions; index++) {
                View colorView = DrawingCircle.getColorView(activity, index);
                liner_color_panel.addView(colorView);
                // The dialog itself is the click listener for every circle.
                colorView.setOnClickListener(this);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // For example, progress 1 reports 3 and progress 8 reports 8. Every change is
            // forwarded, whether it came from the user or from setProgress.
            int brushSize = Math.max(progress, BRUSH_MIN_VALUE);
            sketchSettingsDelegate.onBrushSizeChange(brushSize);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onDefaultSetting() {
            brushSizeSeekBar.setProgress(DEFAULT_SKETCH_BRUSH_SIZE);
            int colorIndex = DrawingCircle.getIndexForColor(DEFAULT_SKETCH_COLOR);
            // Relies on the panel children being added in DrawingCircle index order, as
            // addCircleView does. callOnClick runs the click listener, so this also updates the
            // highlight and tells the delegate the color.
            liner_color_panel.getChildAt(colorIndex).callOnClick();
        }

        @Override
        protected void onViewClicked(View view) {

            // Every child is visited so that the previously highlighted circle is cleared and only
            // the chosen one keeps its highlight.
            final int selectedIndex = DrawingCircle.getPosition(view);

            for (int index = 0; index < liner_color_panel.getChildCount(); index++) {

                View colorView = liner_color_panel.getChildAt(index);
                int position = DrawingCircle.getPosition(colorView);

                toggleHighlight(colorView, position, selectedIndex);
            }

            COLOR color = DrawingCircle.getColor(selectedIndex);
            sketchSettingsDelegate.onColorChange(color);
        }

        /**
         * Shows the inner small circle for the selected position and hides it for every other
         * position; INVISIBLE keeps its layout space, so the row does not shift.
         */
        private void toggleHighlight(View colorView, int currentIndex, int selectedIndex) {
            final View iv_small_circle = colorView.findViewById(R.id.iv_small_circle);

            if(selectedIndex == currentIndex) {
                iv_small_circle.setVisibility(View.VISIBLE);
            } else {
                iv_small_circle.setVisibility(View.INVISIBLE);
            }
        }
    }
