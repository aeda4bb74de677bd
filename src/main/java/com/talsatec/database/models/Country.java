/*
 * Realm-persisted country row keyed by ISO code, which also holds the country's name and code. The
 * two string keys name the isoCode and countryName fields for queries; countryCode has no such
 * key. The constructor injects the Realm object context when the instance is a proxy, and every
 * field is reached through the realmGet$/realmSet$ accessors.
 */
package com.talsatec.database.models;

import io.realm.CountryRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Country extends RealmObject implements CountryRealmProxyInterface {

    public static final String KEY_COUNTRY_NAME = "countryName";
    public static final String KEY_COUNTRY_ISO = "isoCode";

    /**
     * As the primary key, each ISO code maps to at most one row.
     */
    @PrimaryKey
    public String isoCode;

    public String countryName;
    public String countryCode;

    public Country() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$isoCode() {
        return isoCode;
    }

    @Override
    public void realmSet$isoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    @Override
    public String realmGet$countryName() {
        return countryName;
    }

    @Override
    public void realmSet$countryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public String realmGet$countryCode() {
        return countryCode;
    }

    @Override
    public void realmSet$countryCode(String countryCode) {
        this.countryCode = countryCode;
    }

}
