/*
 * Three string accessor pairs for a Country: isoCode, countryName and countryCode, each with a
 * getter and setter.
 */
package io.realm;

public interface CountryRealmProxyInterface {
    public String realmGet$isoCode();
    public void realmSet$isoCode(String value);
    public String realmGet$countryName();
    public void realmSet$countryName(String value);
    public String realmGet$countryCode();
    public void realmSet$countryCode(String value);
}
