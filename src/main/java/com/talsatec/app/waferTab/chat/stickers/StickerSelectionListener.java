/*
 * Callbacks a sticker page uses to fetch section data by position and report the chosen sticker.
 */
package com.talsatec.app.waferTab.chat.stickers;

import com.talsatec.database.models.Sticker;

import java.util.List;

public interface StickerSelectionListener
{
    List<Sticker> getStickers(int position);
    String getStickerHeader(int position);
    int getHeaderCount();
    void onStickerSelected(Sticker sticker);

}
