package io.realm;

/**
 * Accessor pairs for the Like fields. likedAt is a primitive long, never null.
 */
public interface LikeRealmProxyInterface {
    public long realmGet$likedAt();
    public void realmSet$likedAt(long value);
    public String realmGet$user();
    public void realmSet$user(String value);
}
