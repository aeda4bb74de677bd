/*
 * Implements the freehand drawing tab of the chat editor. A plain View built in the constructor
 * forwards its size, draw and touch events back to this class, which keeps finished strokes in
 * pathList and undone strokes in undonePathList. A touch down hides the bottom bars and starts
 * mPath, moves extend it with smoothed curves, and lifting the finger stores it as a ColoredPath
 * with the current color and brush size; 400 ms after lift or cancel a Runnable shows the bars
 * again. Undo and redo move strokes between the two lists and refresh the button images. A
 * background bitmap can be restored from a cached file, and storeInstanceState saves the rendered
 * view as an image.
 */
package com.talsatec.app.waferTab.chat.editor.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SketchTabView extends ComposingTabView implements View.OnClickListener, SketchSettingsDelegate {

        /**
         * Minimum movement in pixels on either axis before a move event adds a curve segment;
         * smaller jitters are ignored.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private Bitmap canvasBitmap;
        private Paint mPaint;
        /**
         * Finished strokes in draw order; the last one is what undo removes.
         */
        private ArrayList<ColoredPath> pathList;
        /**
         * Strokes removed by undo, most recent last; cleared as soon as a new stroke starts
         * moving.
         */
        private List<ColoredPath> undonePathList;
        /**
         * Last accepted touch point, used as the control point for the next quadratic segment.
         */
        private float mX, mY;
        /**
         * Stroke in progress; it is replaced by a new Path on touch up so the stored ColoredPath
         * keeps its own instance.
         */
        private Path mPath;
        private Canvas mCanvas;
        private ImageView iv_chat_draw_undo;
        private ImageView iv_chat_draw_redo;
        private RelativeLayout rel_row_layout,rl_sketch_seekBar;
        private View mSketchView;
        /**
         * True only while the tab is selected; touch handling and the clickability of undo and
         * redo depend on it.
         */
        private boolean isDrawing;
        /**
         * Current drawing color and width, updated by the settings dialog through the delegate
         * methods.
         */
        private COLOR color = SketchEditorSettingsDialog.DEFAULT_SKETCH_COLOR;
        private int brushSize = SketchEditorSettingsDialog.DEFAULT_SKETCH_BRUSH_SIZE;
        private SketchEditorSettingsDialog settingsDialog;
        private Handler handler = new Handler();

        /**
         * Restores the bars hidden on touch down and refreshes the clear icon. It is posted with a
         * delay from touch up and cancel, and removed on the next touch down so the bars stay
         * hidden while drawing continues.
         */
        Runnable run = new Runnable() {
            @Override
            public void run() {
                chatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rel_row_layout.setVisibility(View.VISIBLE);
                        rl_sketch_seekBar.setVisibility(View.VISIBLE);
                        setTabClearIconEnabled(containsData());
                    }
                });
            }
        };

        public SketchTabView(ChatActivity activity) {
            super(activity, EditorTabType.TAB_SKETCH);
            pathList = new ArrayList<ColoredPath>();
            undonePathList = new ArrayList<ColoredPath>();
            mCanvas = new Canvas();
            mPath = new Path();
            // Anonymous view that passes its callbacks to the private methods below, so all
            // drawing state stays in this class.
            mSketchView = new View(activity) {

                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    SketchTabView.this.onSizeChanged(w, h);
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    SketchTabView.this.onDraw(canvas);
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return SketchTabView.this.onTouchEvent(event);
                }
            };
            mSketchView.setFocusable(true);
            mSketchView.setFocusableInTouchMode(true);

            // mPaint must exist before the first onDraw, which uses it without a null check.
            initialiseDrawParameters();
            setTabClearIconEnabled(containsData());
        }

        @Override
        public synchronized void onPreSending(boolean isWafer) {
            // Hides undo and redo before sending; the isWafer flag is not used here.
            toggleUndoRedoButtonVisibility(false);
        }

        @Override
        protected void onTabCreated() {
            // Views are looked up in the activity layout, so this must run after the activity
            // content is set. onTouchEvent and the undo and redo helpers use these fields without
            // null checks.
            this.rel_row_layout = (RelativeLayout) getActivity().findViewById(R.id.rel_row_layout);
            this.rl_sketch_seekBar = (RelativeLayout) getActivity().findViewById(R.id.rel_send_bar);
        	
            this.iv_chat_draw_undo = (ImageView) getActivity().findViewById(R.id.iv_chat_draw_undo);
            this.iv_chat_draw_redo = (ImageView) getActivity().findViewById(R.id.iv_chat_draw_redo);

            this.rl_selector = getActivity().findViewById(R.id.rl_inn_sketch);
            this.iv_tab_selector_overlay = (ImageView) getActivity().findViewById(R.id.img_sketch_overlay);
            this.iv_tab_selector = (ImageView) getActivity().findViewById(R.id.iv_chat_sketch);

            this.iv_chat_draw_undo.setOnClickListener(this);
            this.iv_chat_draw_redo.setOnClickListener(this);

            // Creating the dialog applies its defaults, which calls onColorChange on this view.
            settingsDialog = new SketchEditorSettingsDialog(chatActivity, this);
        }
        @Override
        protected void onTabSelectedToggle(boolean isSelected) {
            super.onTabSelectedToggle(isSelected);
            // Drawing is accepted only while the tab is selected; deselecting also closes the
            // settings dialog.
            isDrawing = isSelected;
            if (isSelected) {
                setTabSettingsIconEnabled(true, true);
            } else {
                hideSettingsDialog();
            }
            
            toggleUndoRedoButtonVisibility(isSelected);
        }

        @Override
        public View getViewLayout() {
            return mSketchView;
        }


        /**
         * A null bitmap, such as one from a failed decode, is ignored and the current background
         * stays.
         */
        private void setBackGround(Bitmap bitmap) {
            if(bitmap != null) {
                Drawable drawableBg = new BitmapDrawable(getActivity().getResources(), bitmap);
                mSketchView.setBackground(drawableBg);
                mSketchView.invalidate();
                setTabClearIconEnabled(containsData());
            }
        }

        @Override
        public void setMediaFilePath(String mediaFile) {
            // decodeFile returns null if the file cannot be decoded, and setBackGround skips that
            // case.
            Bitmap b = BitmapFactory.decodeFile(mediaFile);
            setBackGround(b);
        }

        @Override
        public void restoreInstanceState(RecentChat recentChat) {
            // Only the cached image is restored; the individual strokes are not kept, only the
            // picture saved by storeInstanceState.
            if(!AppUtils.isEmpty(recentChat.realmGet$sketchTabCache())) {
                setMediaFilePath(recentChat.realmGet$sketchTabCache());
            }

        }

        @Override
        public void storeInstanceState(RecentChat recentChat) {
            if(containsData()) {
                // getData returns a fresh random UUID, so each save writes to a new temp file
                // name.
                String key = getData();
                File photoFile = MainApplication.getFileHandler().getLocalFile(Directory.temp, key);
                // Renders the view, background plus strokes, into the file and records its path on
                // the chat. With no data the cache entry is set to null.
                BitmapUtils.saveBitMapFromView(chatActivity, mSketchView, photoFile);
                recentChat.realmSet$sketchTabCache(photoFile.getPath());
            } else {
                recentChat.realmSet$sketchTabCache(null);
            }

        }

        @Override
        public void resetState(boolean isShowButton) {
            // New lists are created instead of clearing the old ones.
            pathList = new ArrayList<ColoredPath>();
            undonePathList = new ArrayList<ColoredPath>();
            mSketchView.setBackground(null);
            setRedoState(false);
            setUndoState(false);
            mSketchView.invalidate();
            // Resets the dialog to its defaults, which sends the default color back to this view.
            resetSettings();
            setTabClearIconEnabled(containsData());
            System.gc();
        }

        @Override
        public boolean containsData() {
            // A background image alone counts as data, even with no strokes.
            return !pathList.isEmpty() || mSketchView.getBackground() != null;
        }

        @Override
        public Directory getViewDirectory() {
            return Directory.sketch;
        }

        @Override
        public String getData() {
            return AppUtils.getUUID4();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_chat_draw_undo:
                    undo();
                    break;
                case R.id.iv_chat_draw_redo:
                    redo();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onColorChange(COLOR color) {
            this.color = color;
        }

        @Override
        public void onBrushSizeChange(int progress) {
            this.brushSize = progress ;
        }
        
        /**
         * Allocates a transparent bitmap matching the view size; onDraw draws this bitmap, so it
         * needs a size change to have happened first.
         */
        private void onSizeChanged(int w, int h) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        private void onDraw(Canvas canvas) {

            // Each stored stroke is drawn with its own color and width, reusing the single mPaint.
            for (ColoredPath coloredPath : pathList) {
                mPaint.setColor(coloredPath.getColor());
                mPaint.setStrokeWidth(coloredPath.getBrushSize());
                canvas.drawPath(coloredPath.getPath(), mPaint);
            }

            // The in-progress stroke is drawn with the current color and width, which also leaves
            // mPaint set to them afterwards.
            mPaint.setColor(color.get());
            mPaint.setStrokeWidth(brushSize);
            canvas.drawBitmap(canvasBitmap, 0, 0, mPaint);
            canvas.drawPath(mPath, mPaint);

            setAllowSeekBarToSend();
        }

        /**
         * Creates the shared Paint once with stroke style, bevel joins and round caps, then on
         * every call applies the current color and width.
         */
        private void initialiseDrawParameters() {
            if(mPaint == null) {
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setDither(true);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeJoin(Paint.Join.BEVEL);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            mPaint.setColor(color.get());
            mPaint.setStrokeWidth(brushSize);
        }

        private void onTouchStart(float x, float y) {
            // Reapplies the current color and width at the start of each stroke.
            initialiseDrawParameters();
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void onTouchMove(float x, float y) {
            // Any movement starts a new branch of drawing, so the redo history is dropped.
            undonePathList.clear();
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Example: last point (10,10) and new point (12,15) give dy 5, so a segment is added
            // ending at the midpoint (11,12.5) with (10,10) as control point. A move to (12,13) is
            // skipped.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        private void onTouchUp() {
            // Ends the stroke at the last accepted point, since the curve otherwise stops at the
            // previous midpoint.
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            // mPath is stored as it is and then replaced, so later touches never change the stored
            // stroke.
            pathList.add(new ColoredPath(color, mPath, brushSize));
            mPath = new Path();
        }

        private boolean onTouchEvent(MotionEvent event) {
            // When not drawing, returning false leaves the event unconsumed.
            if (isDrawing) {
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancels a pending restore so the bars stay hidden during a new stroke.
                        handler.removeCallbacks(run);
                        rel_row_layout.setVisibility(View.GONE);
                        rl_sketch_seekBar.setVisibility(View.GONE);
                        onTouchStart(x, y);
                        mSketchView.invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        onTouchMove(x, y);
                        mSketchView.invalidate();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    	// Cancel only schedules the bars to return; the partial mPath is not
                    	// stored and stays drawn until the next touch down resets it.
                    	handler.postDelayed(run, 400);
                		break;
                	
                	 case MotionEvent.ACTION_UP:
                         handler.postDelayed(run, 400);
                         onTouchUp();
                         mSketchView.invalidate();
                         // Button states are refreshed after the stroke is stored; undonePathList
                         // was already cleared if the finger moved.
                         setUndoState(!pathList.isEmpty());
                         setRedoState(!undonePathList.isEmpty());
                         break;
                }
                return true;
            }
            return false;
        }

        private void undo() {
            if (!pathList.isEmpty()) {
                // Takes the latest stroke off and pushes it onto the redo list; with nothing to
                // undo only the button states are refreshed.
                final ColoredPath path = pathList.remove(pathList.size() - 1);
                undonePathList.add(path);
                mSketchView.invalidate();
            }
            setUndoState(!pathList.isEmpty());
            setRedoState(!undonePathList.isEmpty());
            setTabClearIconEnabled(containsData());
        }

        private void redo() {
            if (!undonePathList.isEmpty()) {
                // Mirrors undo: the most recently undone stroke is appended back on top.
                final ColoredPath path = undonePathList.remove(undonePathList.size() - 1);
                pathList.add(path);
                mSketchView.invalidate();
            }
            setUndoState(!pathList.isEmpty());
            setRedoState(!undonePathList.isEmpty());
            setTabClearIconEnabled(containsData());
        }

        @Override
        public Set<EditorTabType> getViewOrder() {
            // Returns a fresh insertion-ordered set with the sketch tab last.
            Set<EditorTabType> myOrderedSet = new LinkedHashSet<EditorTabType>();
            
            myOrderedSet.add(EditorTabType.TAB_VIDEO);
            myOrderedSet.add(EditorTabType.TAB_PHOTO);
            myOrderedSet.add(EditorTabType.TAB_STICKER);
            myOrderedSet.add(EditorTabType.TAB_TEXT);
            myOrderedSet.add(EditorTabType.TAB_AUDIO);
            myOrderedSet.add(EditorTabType.TAB_SKETCH);
            
            return myOrderedSet;
        }
        
        private void toggleUndoRedoButtonVisibility(boolean visibility) {
            iv_chat_draw_undo.setVisibility(visibility ? View.VISIBLE : View.GONE);
            iv_chat_draw_redo.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }

        private void setUndoState(boolean isEnabled) {
            int drawable = isEnabled ? R.drawable.ic_undo_on : R.drawable.ic_undo_off;
            iv_chat_draw_undo.setImageResource(drawable);
            // An enabled image still stays unclickable while the tab is not selected.
            iv_chat_draw_undo.setClickable(isDrawing && isEnabled);
        }

        private void setRedoState(boolean isEnabled) {
            int drawableId = isEnabled ? R.drawable.ic_redo_on : R.drawable.ic_redo_off;
            iv_chat_draw_redo.setImageResource(drawableId);
            iv_chat_draw_redo.setClickable(isDrawing && isEnabled);
        }

        @Override
        public void onExtraOptionClicked() {
            // Null until onTabCreated has run.
            if(settingsDialog != null) {
                settingsDialog.show();
            }
        }

        private void hideSettingsDialog() {
            if(settingsDialog != null) {
                settingsDialog.dismiss();
            }
        }

        private void resetSettings() {
            if (settingsDialog != null) {
                settingsDialog.onDefaultSetting();
            }
        }
    }
