/*
 * Builds a title-less dialog that sends the user to this app's store listing and shows a Later
 * button only when the upgrade is optional. With forceUpgrade the dialog cannot be cancelled and
 * tapping Update leaves it open, so returning to the app still finds it.
 */
package com.talsatec.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsatec.R;

/**
 * Offers the newer version from the store. A forced upgrade can't be put off: the dialog stays
 * until the app is updated.
 */
public class AppUpdatePopUp extends Dialog implements View.OnClickListener {

    private final Activity activity;
    private final boolean forceUpgrade;

    public AppUpdatePopUp(Activity activity, boolean forceUpgrade) {
        super(activity);
        this.activity = activity;
        this.forceUpgrade = forceUpgrade;
        // Non-cancelable when forced, so back and outside taps do nothing.
        setCancelable(!forceUpgrade);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_app_update);

        TextView tv_update_message = (TextView) findViewById(R.id.tv_update_message);
        TextView tv_update_now = (TextView) findViewById(R.id.tv_update_now);
        TextView tv_update_later = (TextView) findViewById(R.id.tv_update_later);
        // The message and the Later button both follow forceUpgrade.
        tv_update_message.setText(forceUpgrade ? R.string.update_required : R.string.update_available);
        tv_update_later.setVisibility(forceUpgrade ? View.GONE : View.VISIBLE);
        tv_update_now.setOnClickListener(this);
        tv_update_later.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_update_now) {
            String packageName = activity.getPackageName();
            try {
                // Tries the store app's market scheme first; if no app handles it, the web listing
                // for the same package id opens instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            // A forced dialog stays up after launching the store; any other tap, including Later,
            // falls through to dismiss.
            if (forceUpgrade)
                return;
        }
        dismiss();
    }
}
