package com.talsatec.app.waferTab.chat.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.talsatec.app.waferTab.chat.editor.multitouch.MultiTouchListener;

/**
 * Scroll view for the preview's text layer. Every touch also goes to the multi-touch listener, so
 * two fingers scale and rotate the layer while one finger scrolls the text.
 */
public class CustomScrollView extends ScrollView {

    private MultiTouchListener multiTouchListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMultiTouchListener(MultiTouchListener multiTouchListener) {
        this.multiTouchListener = multiTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (multiTouchListener != null) {
            multiTouchListener.onTouch(this, ev);
            // While two fingers are down the gesture belongs to the listener, not to scrolling.
            if (ev.getPointerCount() > 1) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
