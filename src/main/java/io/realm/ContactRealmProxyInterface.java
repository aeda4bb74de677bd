/*
 * Declares realmGet$/realmSet$ accessor pairs for the fields of a Contact, each getter matched to
 * a setter of the same type. Most fields are plain strings, long values, booleans or ints, plus
 * two links to other objects.
 */
package io.realm;

import com.talsatec.database.models.Contact;
import com.talsatec.database.models.RecentChat;

public interface ContactRealmProxyInterface {
    public String realmGet$contactId();
    public void realmSet$contactId(String value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$waferId();
    public void realmSet$waferId(String value);
    public long realmGet$lastEventTs();
    public void realmSet$lastEventTs(long value);
    public long realmGet$serverTs();
    public void realmSet$serverTs(long value);
    public long realmGet$groupMuteTs();
    public void realmSet$groupMuteTs(long value);
    public boolean realmGet$isSaved();
    public void realmSet$isSaved(boolean value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$resourceUrl();
    public void realmSet$resourceUrl(String value);
    public boolean realmGet$isNew();
    public void realmSet$isNew(boolean value);
    public boolean realmGet$isWafer();
    public void realmSet$isWafer(boolean value);
    public String realmGet$number();
    public void realmSet$number(String value);
    public String realmGet$originalNumber();
    public void realmSet$originalNumber(String value);
    public boolean realmGet$isFormatted();
    public void realmSet$isFormatted(boolean value);
    public boolean realmGet$hasCountryCode();
    public void realmSet$hasCountryCode(boolean value);
    public int realmGet$contactType();
    public void realmSet$contactType(int value);
    /**
     * members is a list of Contact objects, so a Contact can link to others of its own type.
     */
    public RealmList<Contact> realmGet$members();
    public void realmSet$members(RealmList<Contact> value);
    public long realmGet$composingTs();
    public void realmSet$composingTs(long value);
    public int realmGet$groupAction();
    public void realmSet$groupAction(int value);
    /**
     * recentChat holds a single link to one RecentChat object rather than a plain value.
     */
    public RecentChat realmGet$recentChat();
    public void realmSet$recentChat(RecentChat value);
    public String realmGet$waferName();
    public void realmSet$waferName(String value);
    public long realmGet$avatarTs();
    public void realmSet$avatarTs(long value);
}
