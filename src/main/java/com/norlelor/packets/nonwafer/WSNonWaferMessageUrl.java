/*
 * Asks the server for a resource URL for a contact, identified either by room id or by phone
 * number. A non-empty URL in a successful reply is written onto the matching local Realm contact
 * inside a write transaction. The same room-first rule picks both the request parameter and the
 * local lookup, so they always use the same key.
 */
package com.norlelor.packets.nonwafer;

import android.support.annotation.NonNull;

import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WSNonWaferMessageUrl extends WSPacket {
    private final String number, room;

    public WSNonWaferMessageUrl(String room, String number, OnWSResponseListener onWSResponseListener){
        super((byte) 66, onWSResponseListener);
        this.room = room;
        this.number = number;
    }

    @Override
    public void addSubParams() {
        // A non-empty room wins, and the number is sent only when the room is empty; the two are
        // never sent together.
        if(AppUtils.isNonEmpty(room))
            addRequestParam((byte) 6, room);
        else
            addRequestParam((byte) 10, number);
    }

    @Override
    public void onResponse() {
        if(isSuccess()){
            final String resourceUrl = getResponseField(String.class, (byte) 45);

            // An empty URL leaves the stored contact unchanged. The Realm instance is opened only
            // after this check, and it is closed whether or not a contact was found.
            if(!AppUtils.isEmpty(resourceUrl)) {
                final Realm realm = RealmDBHelper.getRealm();
                final Contact contact = getContact(realm);

                if (contact != null) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            contact.realmSet$resourceUrl(resourceUrl);
                        }
                    });
                }
                realm.close();
            }
        }
    }

    private Contact getContact(Realm realm) {
        return (AppUtils.isNonEmpty(room))
                ? RealmContactDBHelper.getContactByWaferId(realm, room)
                : RealmContactDBHelper.getContactByNumber(realm, number);
    }
}
