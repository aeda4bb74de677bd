/*
 * Maps each constant to an Android color resource id and resolves it to a packed ARGB color int
 * through the application context on demand. The id is fixed when the constant is built. get()
 * looks the color up again on each call, so the result follows the currently loaded resources.
 */
package com.talsatec.enums;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.talsatec.MainApplication;
import com.talsatec.R;

public enum COLOR {
    TRANSPARENT(android.R.color.transparent),
    GREY_LIGHT(R.color.gray_light),
    BLACK(R.color.c_black_color),
    PURPLE(R.color.purple_color),
    WHITE(android.R.color.white),
    GRAY(R.color.c_unlike_text_color),
    RED(R.color.c_red_color),
    ORANGE(R.color.c_orange),
    GREEEN(R.color.c_green_color),
    LIGHT_BLUE(R.color.c_blew_color),
    BLUE(R.color.c_blue),
    YELLOW_SETTINGS(R.color.settings_yellow),
    RED_SETTINGS(R.color.setting_red),
    DARK_GREEN_SETTINGS(R.color.settings_green),
    DARK_BLUE_SETTINGS(R.color.settings_dark_blue),
    ORANGE_SETTINGS(R.color.settings_orange),
    GRAY_SETTINGS(R.color.settings_gray),
    LIGHT_GREEN_SETTINGS(R.color.settings_light_green),
    PURPLE_SETTINGS(R.color.settings_purple),
    PROGRESS_DEFAULT(R.color.circular_progress_default_progress),
    PROGRESS_BACKGROUND(R.color.circular_progress_default_background),
    PROGRESS_TITLE(R.color.circular_progress_default_title),
    PROGRESS_SUBTITLE(R.color.circular_progress_default_subtitle),
    YELLOW(R.color.c_yellow_color),
    CUSTOM_TEXT_TAB_BG(R.color.c_color_text_send_bg);

    /**
     * Holds a resource id, not a color value, so pass it through get() before using it as a color.
     */
    int color;

    COLOR(int resid) {
        this.color = resid;
    }

    public int get() {
        // ContextCompat picks the right lookup for the running API level and returns the resolved
        // color int.
        return ContextCompat.getColor(getContext(), color);
    }

    Context getContext() {
        // Uses the application context, so these process-long enum constants hold no reference to
        // an Activity.
        return MainApplication.getInstance().getApplicationContext();
    }

}
