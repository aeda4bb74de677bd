/*
 * Holds per-chat summary state as a Realm object: six tab cache strings and the preview text of
 * the last message. setLastMsg derives the preview from a Message, using its text only when
 * Message.hasText holds and a localized placeholder otherwise. The caches are reset by copying
 * from a fresh instance, and clearLastMsg blanks the preview only when isCacheEmpty reports every
 * cache empty.
 */
package com.talsatec.database.models;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.utils.AppUtils;

import io.realm.RealmObject;
import io.realm.RecentChatRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class RecentChat extends RealmObject implements RecentChatRealmProxyInterface
{
    public static final String TAG = "RecentChat";

    public String textTabCache;

    public String sketchTabCache;

    public String photoTabCache;

    public String stickerTabCache;

    public String audioTabCache;

    public String videoTabCache;

    public String lastMsg;

    public RecentChat()
    {
        // Only lastMsg gets a default here; the six cache fields start as null.
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$lastMsg("");
    }


    /**
     * Reads strings through the application context from MainApplication, so it does not need an
     * Activity. Example: a sticker-only message fails Message.hasText, so the preview becomes the
     * multi_media_msg string rather than msgText.
     */
    public void setLastMsg(Message msg)
    {
        Context context = MainApplication.getInstance().getApplicationContext();
        if (msg.hasText())
        {
            realmSet$lastMsg(msg.realmGet$msgText());
        }
        else
        {
            realmSet$lastMsg(context.getString(R.string.multi_media_msg));
        }
    }

    /**
     * Whether all tab caches are empty
     */
    public boolean isCacheEmpty()
    {
        return AppUtils.isEmpty(realmGet$sketchTabCache())
                && AppUtils.isEmpty(realmGet$photoTabCache())
                && AppUtils.isEmpty(realmGet$textTabCache())
                && AppUtils.isEmpty(realmGet$videoTabCache())
                && AppUtils.isEmpty(realmGet$audioTabCache())
                && AppUtils.isEmpty(realmGet$stickerTabCache());
    }

    public void clearCache()
    {
        // A new unmanaged RecentChat has null caches, so copying from it sets all six caches to
        // null while lastMsg is left untouched.
        copyData(new RecentChat());
    }


    public void clearLastMsg()
    {
        // Writes "" only when isCacheEmpty holds; otherwise it writes back the current value, so
        // lastMsg stays as it was while any cache still reports content.
        realmSet$lastMsg(isCacheEmpty() ? "" : realmGet$lastMsg());
    }

    /**
     * Copies only the six tab caches; lastMsg is not copied and must be set separately.
     */
    public void copyData(RecentChat recentChat)
    {
        realmSet$sketchTabCache(recentChat.realmGet$sketchTabCache());
        realmSet$textTabCache(recentChat.realmGet$textTabCache());
        realmSet$stickerTabCache(recentChat.realmGet$stickerTabCache());
        realmSet$photoTabCache(recentChat.realmGet$photoTabCache());
        realmSet$audioTabCache(recentChat.realmGet$audioTabCache());
        realmSet$videoTabCache(recentChat.realmGet$videoTabCache());
    }

    /**
     * Setter getter
     */
    @Override
    public String realmGet$textTabCache()
    {
        return textTabCache;
    }

    @Override
    public void realmSet$textTabCache(String textTabCache)
    {
        this.textTabCache = textTabCache;
    }

    @Override
    public String realmGet$sketchTabCache()
    {
        return sketchTabCache;
    }

    @Override
    public void realmSet$sketchTabCache(String sketchTabCache)
    {
        this.sketchTabCache = sketchTabCache;
    }

    @Override
    public String realmGet$photoTabCache()
    {
        return photoTabCache;
    }

    @Override
    public void realmSet$photoTabCache(String photoTabCache)
    {
        this.photoTabCache = photoTabCache;
    }

    @Override
    public String realmGet$stickerTabCache()
    {
        return stickerTabCache;
    }

    @Override
    public void realmSet$stickerTabCache(String stickerTabCache)
    {
        this.stickerTabCache = stickerTabCache;
    }

    @Override
    public String realmGet$lastMsg()
    {
        return lastMsg;
    }

    @Override
    public void realmSet$lastMsg(String lastMsg)
    {
        this.lastMsg = lastMsg;
    }

    @Override
    public String realmGet$audioTabCache() {
        return audioTabCache;
    }

    @Override
    public void realmSet$audioTabCache(String audioTabCache) {
        this.audioTabCache = audioTabCache;
    }

    @Override
    public String realmGet$videoTabCache() {
        return videoTabCache;
    }

    @Override
    public void realmSet$videoTabCache(String videoTabCache) {
        this.videoTabCache = videoTabCache;
    }
}
