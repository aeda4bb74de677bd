/*
 * Realm-persisted language row keyed by ISO code, with a details string. KEY_DESC names the
 * details field and ISO_CODE the key field for queries. Proxies get their object context injected
 * in the constructor, and both fields go through the realmGet$/realmSet$ accessors.
 */
package com.talsatec.database.models;

import io.realm.LanguageRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Language extends RealmObject implements LanguageRealmProxyInterface {

    public static final String KEY_DESC = "details";
    public static final String ISO_CODE = "isoCode";

    @PrimaryKey
    public String isoCode;

    public String details;

    public Language() {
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
    public String realmGet$details() {
        return details;
    }

    @Override
    public void realmSet$details(String details) {
        this.details = details;
    }

}
