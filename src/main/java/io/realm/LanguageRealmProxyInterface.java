/*
 * Two string getter and setter pairs for a Language: isoCode and details.
 */
package io.realm;

public interface LanguageRealmProxyInterface {
    public String realmGet$isoCode();
    public void realmSet$isoCode(String value);
    public String realmGet$details();
    public void realmSet$details(String value);
}
