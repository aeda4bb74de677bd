/*
 * Records one sticker's asset path, sort position and last-used time as a Realm object, and
 * derives a remote key from the path and sort index. Image display is passed on to the
 * application's FileHandler.
 */
package com.talsatec.database.models;

import android.widget.ImageView;

import com.talsatec.MainApplication;

import io.realm.RealmObject;
import io.realm.StickerRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.File;

/**
 * Model class to hold the meta data of stickers
 * asset file path and s3 file path
 */
public class Sticker extends RealmObject implements StickerRealmProxyInterface
{
    /**
     * Primary key, so each asset path is stored at most once.
     */
    @PrimaryKey
    private String filePath;

    private int sortIndex;

    public long lastUsed;

    /**
     * Field name for Realm queries and sorts on lastUsed; it must match the field.
     */
    public static final String LAST_USED="lastUsed";

    /**
     * No-argument constructor that Realm calls when it creates instances itself.
     */
    public Sticker()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Sticker(String filePath, int sortIndex)
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$filePath(filePath);
        realmSet$sortIndex(sortIndex);
    }

    public String getAssetPath()
    {
        return realmGet$filePath();
    }

    /**
     * Drops the directories, keeps the text before the first dot, then the text before the first
     * underscore, and appends the sort index. Example: "stickers/cat_01.png" with sortIndex 7
     * gives "cat_01.png", then "cat_01", then "cat", and finally "cat_7".
     */
    public String getS3Path()
    {
        File file = new File(realmGet$filePath());
        String itemName = file.getName().split("\\.")[0];
        return itemName.split("_")[0] + '_' + realmGet$sortIndex();
    }

    public void loadImage(ImageView imageView, boolean rawImage)
    {
        // rawImage is passed unchanged; its effect is decided inside FileHandler.displaySticker.
        MainApplication.getFileHandler().displaySticker(this, imageView, rawImage);
    }

    //Getter Setters
    @Override
    public String realmGet$filePath()
    {
        return filePath;
    }

    @Override
    public void realmSet$filePath(String filePath)
    {
        this.filePath = filePath;
    }

    @Override
    public long realmGet$lastUsed()
    {
        return lastUsed;
    }

    @Override
    public void realmSet$lastUsed(long lastUsed)
    {
        this.lastUsed = lastUsed;
    }

    @Override
    public int realmGet$sortIndex()
    {
        return sortIndex;
    }

    @Override
    public void realmSet$sortIndex(int sortIndex)
    {
        this.sortIndex = sortIndex;
    }

}
