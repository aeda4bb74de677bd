/*
 * Builds circle swatches for two fixed colour palettes, one for text colours and one for
 * background colours, and maps between a swatch, its palette position and its colour. Each swatch
 * view stores its position as a tag, which getPosition reads back when the swatch is picked.
 */
package com.talsatec.app.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talsatec.R;
import com.talsatec.enums.COLOR;

public final class DrawingCircle {
    private static final int POSITION_KEY = R.id.position;

    /**
     * Positions index into these arrays directly, so reordering them changes which colour a stored
     * position means; each palette has eight entries.
     */
    private static final COLOR[] textColors = {
            COLOR.YELLOW,
            COLOR.RED,
            COLOR.GREEEN,
            COLOR.BLUE,
            COLOR.ORANGE,
            COLOR.BLACK,
            COLOR.WHITE,
            COLOR.PURPLE
    };


    private static final COLOR[] textBgColors = {
            COLOR.YELLOW_SETTINGS,
            COLOR.RED_SETTINGS,
            COLOR.DARK_GREEN_SETTINGS,
            COLOR.DARK_BLUE_SETTINGS,
            COLOR.ORANGE_SETTINGS,
            COLOR.GRAY_SETTINGS,
            COLOR.LIGHT_GREEN_SETTINGS,
            COLOR.TRANSPARENT
    };

    public static View getColorView(Context context, int position) {
        COLOR color = getColor(position);
        return getView(context, position, color);
    }

    public static View getBGColorView(Context context, int position) {
        COLOR color = getBGColor(position);
        return getView(context, position, color);
    }

    private static View getView(Context context, int position, COLOR color) {
        View drawingView = LayoutInflater.from(context).inflate(R.layout.row_item_circle_color, null);
        // getPosition reads this tag back and unboxes it, so a view not made here has no tag and
        // fails there.
        drawingView.setTag(POSITION_KEY, position);
        RelativeLayout relativeLayout = (RelativeLayout) drawingView.findViewById(R.id.relative_circle);
        ImageView view_outer_circle = (ImageView) drawingView.findViewById(R.id.view_outer_circle);
        // TRANSPARENT gets a drawable resource instead of a ColorDrawable of its value.
        if (color == COLOR.TRANSPARENT) {
            view_outer_circle.setImageResource(R.drawable.ic_circle_transprant);
        } else {
            view_outer_circle.setImageDrawable(new ColorDrawable(color.get()));
        }
        relativeLayout.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets swatches placed in a LinearLayout row share its width
        // equally.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        relativeLayout.setLayoutParams(params1);
        return drawingView;
    }

    public static int getColorOptions() {
        return textColors.length;
    }

    public static COLOR getColor(int position) {
        // Out-of-range positions throw ArrayIndexOutOfBoundsException; valid values run from 0 to
        // getColorOptions() minus 1.
        return textColors[position];
    }

    public static int getBGColorOptions() {
        return textBgColors.length;
    }

    public static COLOR getBGColor(int position) {
        return textBgColors[position];
    }

    public static int getPosition(View view) {
        return (int) view.getTag(POSITION_KEY);
    }

    public static int getIndexForColor(COLOR color) {
        return getIndex(textColors, color);
    }

    public static int getIndexForBGColor(COLOR color){
        return getIndex(textBgColors,color);
    }

    /**
     * Linear search by identity. An absent colour yields 0, the first entry, so
     * getIndexForColor(COLOR.TRANSPARENT) gives 0 while getIndexForBGColor(COLOR.TRANSPARENT)
     * gives 7.
     */
    private static int getIndex(COLOR[] colors, COLOR search) {
        for (int index = 0; index < colors.length; index++) {
            if (colors[index] == search) {
                return index;
            }
        }
        return 0;
    }

}
