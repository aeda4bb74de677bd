/*
 * Realm-persisted like: a user string and a likedAt time. With no primary key, one user may appear
 * in many rows. USER names the user field for queries.
 */
package com.talsatec.database.models;

import io.realm.LikeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Like extends RealmObject implements LikeRealmProxyInterface {

    /**
     * Unlike the other models' keys, this one is not final, so it can be reassigned.
     */
    public static String USER = "user";
    public long likedAt;
    public String user;

    public Like() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public long realmGet$likedAt() {
        return likedAt;
    }

    @Override
    public String realmGet$user() {
        return user;
    }

    @Override
    public void realmSet$likedAt(long likedAt) {
        this.likedAt = likedAt;
    }

    @Override
    public void realmSet$user(String user) {
        this.user = user;
    }
}
