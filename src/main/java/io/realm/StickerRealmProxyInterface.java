package io.realm;

/**
 * Accessor pairs for filePath, sortIndex and lastUsed.
 */
public interface StickerRealmProxyInterface {
    public String realmGet$filePath();
    public void realmSet$filePath(String value);
    public int realmGet$sortIndex();
    public void realmSet$sortIndex(int value);
    public long realmGet$lastUsed();
    public void realmSet$lastUsed(long value);
}
