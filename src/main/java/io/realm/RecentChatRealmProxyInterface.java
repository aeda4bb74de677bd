/*
 * Declares realmGet$ and realmSet$ pairs for the stored RecentChat fields, one String cache per
 * tab kind: text, sketch, photo, sticker, audio and video.
 */
package io.realm;

/**
 * Accessor pairs for the six tab caches and lastMsg, all strings.
 */
public interface RecentChatRealmProxyInterface {
    public String realmGet$textTabCache();
    public void realmSet$textTabCache(String value);
    public String realmGet$sketchTabCache();
    public void realmSet$sketchTabCache(String value);
    public String realmGet$photoTabCache();
    public void realmSet$photoTabCache(String value);
    public String realmGet$stickerTabCache();
    public void realmSet$stickerTabCache(String value);
    public String realmGet$audioTabCache();
    public void realmSet$audioTabCache(String value);
    public String realmGet$videoTabCache();
    public void realmSet$videoTabCache(String value);
    /**
     * lastMsg is the only field here not tied to a tab.
     */
    public String realmGet$lastMsg();
    public void realmSet$lastMsg(String value);
}
