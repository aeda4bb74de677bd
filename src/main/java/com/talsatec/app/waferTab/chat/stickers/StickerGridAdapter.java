/*
 * Fills a grid with one square image cell per sticker in the list, reusing cells the grid hands
 * back and asking each Sticker to load its own image.
 */
package com.talsatec.app.waferTab.chat.stickers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talsatec.app.views.SquareImageView;
import com.talsatec.database.models.Sticker;

import java.util.List;

/**
 * Grid of one sticker page. Each cell is a square as wide as its column, loaded in the background
 * and scaled to the cell.
 */
public class StickerGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<Sticker> stickers;

    public StickerGridAdapter(Context context, List<Sticker> stickers) {
        this.context = context;
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Sticker getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new SquareImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 8 density-independent pixels in pixels: at density 2 that is 16 px on each side.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            imageView.setPadding(padding, padding, padding, padding);
        }
        // A reused cell is cleared first, so it does not show the previous sticker until the new
        // image arrives.
        imageView.setImageDrawable(null);
        getItem(position).loadImage(imageView, false);
        return imageView;
    }
}
