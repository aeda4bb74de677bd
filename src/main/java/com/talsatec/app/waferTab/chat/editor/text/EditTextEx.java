/*
 * Edit text that reports the back key before the input method sees it, for callers that react to
 * the keyboard being dismissed.
 */
package com.talsatec.app.waferTab.chat.editor.text;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextEx extends AppCompatEditText {

    private OnKeyBoardListener onKeyBoardListener;

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyBoardCloseListener(OnKeyBoardListener onKeyBoardListener) {
        this.onKeyBoardListener = onKeyBoardListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is consumed and returns true; the press and every other key
        // return false and pass on as usual.
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {

            if (onKeyBoardListener != null){
                onKeyBoardListener.onKeyBoardBackPressed();
            }
            handled = true;
        }
        return handled;
    }

    interface OnKeyBoardListener{
        void onKeyBoardBackPressed();
    }

}
