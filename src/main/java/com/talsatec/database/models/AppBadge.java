/*
 * Realm-persisted record whose only field, user, is the primary key, so a Realm holds at most one
 * row per user.
 */
package com.talsatec.database.models;

import io.realm.AppBadgeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class AppBadge extends RealmObject implements AppBadgeRealmProxyInterface {

    public static final String USER = "user";

    @PrimaryKey
    public String user;

    /**
     * When the instance is a Realm proxy, its object context is injected here so that accessor
     * calls reach managed storage.
     */
    public AppBadge() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$user() {
        return user;
    }

    @Override
    public void realmSet$user(String user) {
        this.user = user;
    }
}
