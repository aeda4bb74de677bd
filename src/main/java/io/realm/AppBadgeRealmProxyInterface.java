/*
 * Getter and setter pair for an AppBadge's single string field, user.
 */
package io.realm;

public interface AppBadgeRealmProxyInterface {
    public String realmGet$user();
    public void realmSet$user(String value);
}
