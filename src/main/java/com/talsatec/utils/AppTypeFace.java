package com.talsatec.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's Trebuchet MS face, loaded from the assets.
 */
public class AppTypeFace {

    private static final String TREBUCHET_MS = "fonts/TrebuchetMS.ttf";

    public static Typeface getAppTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), TREBUCHET_MS);
    }
}
