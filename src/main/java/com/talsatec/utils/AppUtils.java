package com.talsatec.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talsatec.MainApplication;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens, packets and database helpers.
 */
public class AppUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNonEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * A random version 4 UUID without dashes, UUID_LEN characters long.
     */
    public static String getUUID4() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Two UUID4s joined, twice UUID_LEN characters long.
     */
    public static String getLongUUID4() {
        return getUUID4() + getUUID4();
    }

    /**
     * Wafer users and groups are addressed by UUID ids; anyone else by a phone number, which is
     * always shorter.
     */
    public static boolean isWaferUser(String id) {
        return id != null && id.length() >= AppConstants.UUID_LEN;
    }

    public static boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getContext(), view.getWindowToken());
    }

    public static void hideKeyboard(Window window) {
        hideKeyboard(window.getContext(), window.getDecorView().getWindowToken());
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Shows and returns a progress dialog with only the spinner.
     */
    public static AppProgressDialog initializeProgressDialog(Context context) {
        AppProgressDialog dialog = new AppProgressDialog(context);
        dialog.showOnlyProgress();
        return dialog;
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; 65000 gives "01:05".
     */
    public static String getFormattedTimeCounterFromMillis(long millis) {
        long sec = millis / 1000;
        return sec >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
                : String.format(Locale.ENGLISH, "%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * The time for today, "Yesterday", else the date; empty for no time.
     */
    public static String getFormattedDate(long ts) {
        if (ts <= 0)
            return "";
        if (DateUtils.isToday(ts))
            return parseTime(ts);
        if (DateUtils.isToday(ts + DateUtils.DAY_IN_MILLIS))
            return "Yesterday";
        return new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date(ts));
    }

    public static String parseTime(long ts) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(ts));
    }

    /**
     * The hour and minute with a small AM/PM marker.
     */
    public static Spanned dateParseHrs(long ts) {
        Date date = new Date(ts);
        String hours = new SimpleDateFormat("hh:mm", Locale.getDefault()).format(date);
        String marker = new SimpleDateFormat("a", Locale.getDefault()).format(date);
        return Html.fromHtml(hours + " <small>" + marker + "</small>");
    }

    public static String removeDiacriticalMarks(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * The SMS text that invites someone without Wafer to the chat behind the link.
     */
    public static String getMessageFormatNonWafer(String link) {
        return String.format(Locale.ENGLISH, "Chat with me on Wafer: %s", link);
    }

    /**
     * Gives the list the height of all its rows, so it does not scroll inside a scrolling parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Sets the unread count on the launcher icon through the launchers' badge broadcast.
     */
    public static void setBadge(Context context, long count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null)
            return;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", (int) count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
