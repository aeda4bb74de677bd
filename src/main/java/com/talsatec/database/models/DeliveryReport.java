/*
 * Realm-persisted record of when one user received and read something, with both times stored as
 * long values. No field is a primary key, so several rows may share a user. The string keys name
 * the persisted fields for queries, except TAG, which matches no field.
 */
package com.talsatec.database.models;

import io.realm.DeliveryReportRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class DeliveryReport extends RealmObject implements DeliveryReportRealmProxyInterface {

    public static final String READ_TS = "readTs";
    public static final String USER = "user";
    public static final String DELIVERED_TS = "deliveredTs";

    public static final String TAG = "DeliveryReport";
    public String user;
    public long readTs;
    public long deliveredTs;

    public DeliveryReport() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both timestamps start at 0 and are set through the setters, so the values also reach a
        // proxy's storage.
        realmSet$deliveredTs(0L);
        realmSet$readTs(0L);
    }

    @Override
    public long realmGet$deliveredTs() {
        return deliveredTs;
    }

    @Override
    public long realmGet$readTs() {
        return readTs;
    }

    @Override
    public String realmGet$user() {
        return user;
    }

    @Override
    public void realmSet$deliveredTs(long deliveredTs) {
        this.deliveredTs = deliveredTs;
    }

    @Override
    public void realmSet$readTs(long readTs) {
        this.readTs = readTs;
    }

    @Override
    public void realmSet$user(String user) {
        this.user = user;
    }
}
