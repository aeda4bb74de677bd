/*
 * Editable text view that forwards its own visibility changes to an optional listener.
 */
package com.talsatec.app.waferTab.chat.editor.text;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class GesturedTextView extends AppCompatEditText {

    private static final String TAG = "GesturedTextView";

    private OnVisibilityChangedListener listener;

    public GesturedTextView(Context context) {
        super(context);
    }

    public GesturedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GesturedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The framework also calls this when an ancestor's visibility changes, passing that
        // ancestor; the type check keeps those out, so the listener hears only this view's
        // changes.
        if(changedView instanceof GesturedTextView){
            // The listener may still be null here, since this callback can run before
            // setOnVisibilityChangedListener is called.
            if(listener != null)
                listener.onVisibilityChanged(visibility);
        }
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener){
        this.listener = listener;
    }

    interface OnVisibilityChangedListener{
        void onVisibilityChanged(int visibility);
    }

}
