/*
 * Saves a contact by phone number with one message, then links a user id to it through
 * updateContact. It checks that the contact is found by either key and keeps its name, chat and
 * message owner.
 */
package com.talsatec.database.helper;

import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RealmContactDBHelperTest {
    private static final String NUMBER = "4915112345678";
    private Realm realm;

    @Before
    public void setUp() {
        realm = RealmDBHelper.getRealm();
    }

    @After
    public void tearDown() {
        realm.close();
        RealmDBHelper.reset();
    }

    @Test
    public void numberThatJoinsIsFoundByBothKeysAndKeepsItsChat() {
        String userId = AppUtils.getUUID4();
        RealmContactDBHelper.saveNonWaferContact(realm, NUMBER);
        RealmMessageDBHelper.insertMessage(realm, MessageBuilder.create(NUMBER, "m1", "hi", "false", "false", "false", "false", "false", null, 1000L));
        // Before the update the user id matches no contact.
        assertNull(RealmContactDBHelper.getContactByNumberOrWaferId(realm, userId));

        RealmContactDBHelper.updateContact(userId, NUMBER, "Ann", "", 0L, 5L);
        // The same link with a lower last argument, 4 below 5, returns false, and the name stays
        // Ann as checked below.
        assertFalse(RealmContactDBHelper.updateContact(userId, NUMBER, "Old name", "", 0L, 4L));

        Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, userId);
        assertEquals(NUMBER, contact.realmGet$number());
        assertEquals("Ann", RealmContactDBHelper.getContactByNumberOrWaferId(realm, NUMBER).nameToDisplay());
        // The message stored under the number now names the user id as its user.
        assertEquals(userId, RealmMessageDBHelper.getMessageById(realm, "m1").realmGet$user());
        assertEquals("hi", contact.realmGet$recentChat().realmGet$lastMsg());
    }
}
