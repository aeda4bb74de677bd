/*
 * Loads sticker artwork lists from the Stickers folder in the app assets into a map keyed by
 * section folder, built once by a lazily created singleton. Each sticker's index is its position
 * in the sorted folder listing, and getStickerByS3Path uses that index to map a
 * folder-prefix-plus-index name back to a sticker. Recently used stickers are kept in Realm:
 * markStickerUsed stamps one, saves it and trims the list. Each call to getAllStickers places a
 * fresh copy of those stickers under the Recent key.
 */
package com.talsatec.database.helper;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.database.models.Sticker;
import com.talsatec.utils.Logger;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StickerDBHelper {

    public static final String Recent = "Recent";
    public static final String Faces = "Faces";
    public static final String FacesController = "FacesController";

    private static final String TAG = "StickerDBHelper";
    private static final String Directory = "Stickers";
    private static final int MAX_RECENT_STICKERS = 28;

    private static StickerDBHelper sInstance;

    public static final String[] sectionOrder = new String[]{
            "Wafeys", "Transport", "Summer", "Squirrel", "Party", "Gestures", FacesController, "Animals", "Reactions",
            "Veggies", "Places", "Sports", "Clothes", "Holiday"
    };
    private HashMap<String, List<Sticker>> allStickers = new HashMap<>();


    /**
     * Sections whose folder is empty or cannot be listed are left out of the map, and a missing
     * Stickers folder leaves the map empty.
     */
    private StickerDBHelper() {
        Context context = MainApplication.getInstance().getApplicationContext();
        String[] stickerSections = listDirectoryContents(context, Directory);
        if (stickerSections != null) {
            for (String section : stickerSections) {
                // The Robolectric host lists nested paths ("Animals/animals_1.png"); the section is the folder.
                section = section.split("/")[0];
                List<Sticker> stickers = getStickersByFolder(context, section);
                if (stickers != null) {
                    allStickers.put(section, stickers);
                }
            }
        }
    }

    public static StickerDBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new StickerDBHelper();
        }
        return sInstance;
    }

    /**
     * Returns the shared map after refreshing its Recent entry, or after removing that entry when
     * no sticker has been used.
     */
    public HashMap<String, List<Sticker>> getAllStickers() {
        List<Sticker> recents = getRecentStickers();
        if (recents.isEmpty()) {
            allStickers.remove(Recent);
        } else {
            allStickers.put(Recent, recents);
        }
        return allStickers;
    }

    private List<Sticker> getStickersByFolder(Context context, String folderName) {
        List<Sticker> stickers = new ArrayList<>();
        String sectionFormat = String.format(Locale.ENGLISH, "%s/%s", Directory, folderName);
        String[] faceStickers = listDirectoryContents(context, sectionFormat);
        if (faceStickers == null || faceStickers.length == 0) {
            stickers = null;
        } else {
            Arrays.sort(faceStickers);
            for (int index = 0; index < faceStickers.length; index++) {
                String sticker = faceStickers[index];
                String stickerPath = String.format(Locale.ENGLISH, "%s/%s/%s", Directory, folderName, sticker);
                stickers.add(new Sticker(stickerPath, index));
            }
        }
        return stickers;
    }

    /**
     * The part before the first underscore is taken as the folder, with its first letter
     * capitalised in English, and the next part as the index. Example: "animals_3" looks in
     * section Animals and returns its fourth sticker, or null when that section is missing or
     * holds fewer than four. A name without an underscore or with a non-numeric index throws
     * instead of returning null.
     */
    public Sticker getStickerByS3Path(String path) {
        //tipsyhippo_5
        String[] parts = path.split("_");
        String folderName = parts[0];
        folderName = folderName.substring(0, 1).toUpperCase(Locale.ENGLISH) + folderName.substring(1);
        int position = Integer.parseInt(parts[1]);// index
        List<Sticker> folder = allStickers.get(folderName);
        if (folder != null && !folder.isEmpty() && position < folder.size()) {
            return folder.get(position);
        }
        return null;
    }

    /**
     * Stamps the sticker with the current time before saving, so it sorts first by lastUsed.
     * Example: when this save brings the stored count to 28, the least recently used sticker is
     * deleted and 27 remain.
     */
    public void markStickerUsed(final Sticker sticker) {
        Logger.debug(TAG, "markStickerUsed: " + sticker.getS3Path());
        sticker.realmSet$lastUsed(System.currentTimeMillis());
        Realm realm = RealmDBHelper.getRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(sticker);
                RealmResults<Sticker> recentStickers = realm.where(Sticker.class).findAllSorted("lastUsed", Sort.DESCENDING);
                if (recentStickers.size() >= MAX_RECENT_STICKERS) {
                    recentStickers.deleteLastFromRealm();
                }
            }

        });
        realm.close();

    }

    /**
     * Copies the results out of Realm to depth 1, so the list stays usable after the Realm is
     * closed on the next line.
     */
    private List<Sticker> getRecentStickers() {
        Realm realm = RealmDBHelper.getRealm();
        RealmResults<Sticker> results = realm.where(Sticker.class).findAllSorted("lastUsed", Sort.DESCENDING);
        List<Sticker> recentStickers = realm.copyFromRealm(results, 1);
        realm.close();
        return recentStickers;
    }

    /**
     * Returns null when the asset manager throws, and callers treat that the same as an empty
     * folder.
     */
    private String[] listDirectoryContents(Context context, String path) {
        String[] list = null;
        try {
            list = context.getAssets().list(path);
        } catch (IOException e) {
            Logger.debug(TAG, "listDirectoryContents: ", e);
        }
        return list;
    }
}
