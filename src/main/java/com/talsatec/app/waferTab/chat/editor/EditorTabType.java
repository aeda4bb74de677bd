/*
 * Lists the editor tabs, plus HIDDEN for no tab. clearData nulls the RecentChat cache field of the
 * matching tab and leaves everything else alone. The predicates compare identity with a single
 * constant.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.support.annotation.NonNull;

import com.talsatec.database.models.RecentChat;

public enum EditorTabType {
  HIDDEN, TAB_STICKER, TAB_SKETCH, TAB_PHOTO, TAB_TEXT, TAB_AUDIO, TAB_VIDEO;

  /**
   * Only one cache field is cleared per call, and HIDDEN changes nothing. If chat is managed by
   * Realm, the setter needs an open write transaction.
   */
  public void clearData(@NonNull RecentChat chat) {
    switch (this) {
      case TAB_PHOTO:
        chat.realmSet$photoTabCache(null);
        break;
      case TAB_STICKER:
        chat.realmSet$stickerTabCache(null);
        break;
      case TAB_SKETCH:
        chat.realmSet$sketchTabCache(null);
        break;
      case TAB_TEXT:
        chat.realmSet$textTabCache(null);
        break;
      case TAB_AUDIO:
        chat.realmSet$audioTabCache(null);
        break;
      case TAB_VIDEO:
        chat.realmSet$videoTabCache(null);
        break;
    }
  }

  public boolean isPhoto() {
    return this == TAB_PHOTO;
  }

  public boolean isSketch() {
    return this == TAB_SKETCH;
  }

  public boolean isHidden() {
    return this == HIDDEN;
  }
}
