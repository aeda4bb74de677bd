/*
 * Shows a title-less dialog on a transparent background holding a spinner and an optional message
 * taken from Type, and can run a main-thread timer that calls a listener after PROGRESS_TIMEOUT.
 * setDialogMsg and showOnlyProgress each show the dialog if it is hidden; setOnProgressFinish
 * starts or restarts the timer and closeDialog cancels it before dismissing. The timer only calls
 * the listener; it does not close the dialog.
 */
package com.talsatec.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsatec.R;

/**
 * A non-cancelable spinner, with or without a message for the step in progress.
 */
public class AppProgressDialog extends Dialog {

    /**
     * How long a wait with an OnProgressFinish listener lasts before the listener is told.
     */
    private static final long PROGRESS_TIMEOUT = 30000;

    /**
     * Each constant carries a string resource id that setDialogMsg puts into the message view.
     */
    public enum Type {
        CONNECTING(R.string.connecting),
        WAFER_OPTIMIZATION(R.string.progress_wafer_optimization),
        CONTACT_SYNCING(R.string.progress_contact_syncing),
        UPLOADING_PIC(R.string.progress_uploading_pic),
        UPLOADING_PROFILE(R.string.progress_uploading_profile);

        private final int message;

        Type(int message) {
            this.message = message;
        }
    }

    public interface OnProgressFinish {
        void onProgressTimerElapsed();
    }

    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread started
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView tv_progress_msg;
    private OnProgressFinish onProgressFinish;

    private final Runnable timerElapsed = new Runnable() {
        @Override
        public void run() {
            if (onProgressFinish != null)
                onProgressFinish.onProgressTimerElapsed();
        }
    };

    public AppProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        // The back key and outside touches cannot close it; only dismissal in code does.
        setCancelable(false);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(0));
        tv_progress_msg = (TextView) findViewById(R.id.tv_progress_msg);
    }

    public void showOnlyProgress() {
        // GONE also frees the message's space, leaving just the spinner.
        tv_progress_msg.setVisibility(View.GONE);
        if (!isShowing())
            show();
    }

    public void setDialogMsg(Type type) {
        tv_progress_msg.setText(type.message);
        tv_progress_msg.setVisibility(View.VISIBLE);
        if (!isShowing())
            show();
    }

    /**
     * Starts the wait: unless the dialog is closed first, the listener is called after
     * PROGRESS_TIMEOUT.
     */
    public void setOnProgressFinish(OnProgressFinish onProgressFinish) {
        this.onProgressFinish = onProgressFinish;
        // Removing first means a second call restarts the 30000 ms wait instead of queuing another
        // call.
        handler.removeCallbacks(timerElapsed);
        handler.postDelayed(timerElapsed, PROGRESS_TIMEOUT);
    }

    /**
     * Safe from any thread and when not showing.
     */
    public void closeDialog() {
        // Cancelled before dismissing so the listener cannot fire for a dialog already closed.
        handler.removeCallbacks(timerElapsed);
        if (isShowing())
            dismiss();
    }
}
