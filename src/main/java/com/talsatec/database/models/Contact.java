/*
 * Realm-persisted contact row, keyed by phone number, that stands for a person, a group or a
 * specially flagged account. Enum-valued fields are stored as ints and mapped back through
 * ContactType.values and GroupAction.values. The derived methods combine contactType, isWafer and
 * isSaved to pick a chat id and a display name. They also compare composingTs with lastEventTs for
 * the preview text and timestamp, and check groupAction with groupMuteTs for muting. All reads and
 * writes go through the realmGet$/realmSet$ accessors so that managed proxies see them.
 */
package com.talsatec.database.models;

import com.talsatec.enums.ContactType;
import com.talsatec.enums.GroupAction;
import com.talsatec.utils.AppUtils;

import io.realm.ContactRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Contact extends RealmObject implements ContactRealmProxyInterface {

    /**
     * These keys match the persisted field names; IS_WAFER is used in the members query below.
     */
    public static final String KEY_GROUP_ACTION = "groupAction";
    public static final String WAFER_NAME = "waferName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String PHONE_NUMBER = "number";
    public static final String CONTACT_ID = "contactId";
    public static final String AVATAR_TS = "avatarTs";
    public static final String LAST_EVENT_TS = "lastEventTs";
    public static final String WAFER_ID = "waferId";
    public static final String KEY_RECENT_CHAT = "recentChat";
    public static final String IS_WAFER = "isWafer";
    public static final String IS_SAVED = "isSaved";
    public static final String IS_FORMATTED = "isFormatted";
    public static final String RESOURCE_URL = "resourceUrl";
    public static final String KEY_CONTACT_TYPE = "contactType";
    public static final String IS_NEW_CONTACT = "isNew";
    public static final String MUTE_TS = "groupMuteTs";
    public static final String MEMBERS = "members";

    @PrimaryKey
    public String number;
    public String originalNumber;

    /**
     * Indexed for lookups by contactId.
     */
    @Index
    public String contactId;
    @Index
    public String waferId;
    public String waferName;
    public String displayName;
    public long avatarTs;
    public long lastEventTs;
    public boolean isWafer;
    public boolean isSaved;
    public boolean isFormatted;
    public long serverTs;
    public String resourceUrl;
    public int contactType;
    public boolean hasCountryCode;
    public RecentChat recentChat;
    public boolean isNew;
    public long composingTs;
    public long groupMuteTs;
    /**
     * Group member contacts; filled only where the caller adds them, and empty on a new instance.
     */
    public RealmList<Contact> members;
    /**
     * Holds a GroupAction ordinal; read and written only through getGroupAction and
     * setGroupAction.
     */
    private int groupAction;
    public String status;

    public Contact() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults go through the setters after context injection: the first ContactType constant,
        // no mute end time, an empty member list, and the first GroupAction constant.
        realmSet$contactType(0);
        realmSet$groupMuteTs(0L);
        realmSet$members(new RealmList<>());
        realmSet$groupAction(0);
    }

    public ContactType getContactType() {
        // The stored int is used directly as an index, so a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return ContactType.values[realmGet$contactType()];
    }

    public String chatWithId() {
        // Only a non-group contact whose isWafer is false is keyed by its number; groups and
        // isWafer contacts use waferId.
        return !isGroup() && !realmGet$isWafer() ? realmGet$number() : realmGet$waferId();
    }

    public boolean isGroup() {
        return realmGet$contactType() == ContactType.GROUP.ordinal();
    }

    public String getLatestEventFormattedTs() {
        long eventTs = getLatestEventTs();
        return AppUtils.getFormattedDate(eventTs);
    }

    /**
     * When composingTs is later than lastEventTs, a fixed notice replaces the preview. Otherwise
     * the text is the recent chat's last message, or an empty string if no recent chat is set.
     */
    public String getDisplayMsg() {
        return realmGet$composingTs() > realmGet$lastEventTs()
                ? "Message not sent..."
                : realmGet$recentChat() != null ? realmGet$recentChat().realmGet$lastMsg() : "";
    }

    private boolean isComposing() {
        return realmGet$composingTs() > realmGet$lastEventTs();
    }

    private long getLatestEventTs() {
        // In effect the larger of the two stamps. For example, with composingTs 500 and
        // lastEventTs 400 the result is 500, and on a tie lastEventTs is returned.
        return isComposing() ? realmGet$composingTs() : realmGet$lastEventTs();
    }

    public String nameToDisplay() {
        // Groups always use waferName, and saved contacts use displayName. Unsaved contacts use
        // waferName when isWafer is set, and displayName otherwise.
        return isGroup()
                ? realmGet$waferName()
                : realmGet$isSaved()
                    ? realmGet$displayName()
                    : realmGet$isWafer() ? realmGet$waferName() : realmGet$displayName();
    }

    public boolean isNonWafer() {
        return !isGroup() && !realmGet$isWafer();
    }

    public boolean shouldHideGroupNotification() {
        final GroupAction groupAction = getGroupAction();
        // Notifications are hidden once the group is left, or while a mute is still in effect.
        return groupAction.hasLeft() || isMuted(groupAction);
    }

    public boolean isMuted() {
        GroupAction groupAction = getGroupAction();
        return isMuted(groupAction);
    }

    private boolean isMuted(GroupAction groupAction) {
        long currentTimeMillis = System.currentTimeMillis();
        // A mute counts only until groupMuteTs passes. For example, with groupMuteTs at now +
        // 60000 the contact is muted, while the default of 0 never is, whatever the action.
        return groupAction.isMuted() && (realmGet$groupMuteTs() - currentTimeMillis) > 0;
    }

    public GroupAction getGroupAction() {
        return GroupAction.values[realmGet$groupAction()];
    }

    public void setGroupAction(GroupAction action) {
        realmSet$groupAction(action.ordinal());
    }

    public boolean hasNonWaferMembers() {
        // Short-circuits, so the members query runs only for groups.
        return isGroup() && getNonWaferCount() > 0;
    }

    public long getNonWaferCount() {
        // Counts members whose isWafer field is false by running a Realm query on the member list.
        return realmGet$members().where().equalTo(IS_WAFER, false).count();
    }

    public boolean hasLeftGroup() {
        return getGroupAction() == GroupAction.LEFT;
    }

    public boolean isAdmin() {
        return "00000000000000000000000000000000".equals(realmGet$waferId());
    }

    @Override
    public long realmGet$avatarTs() {
        return avatarTs;
    }

    @Override
    public long realmGet$composingTs() {
        return composingTs;
    }

    @Override
    public String realmGet$contactId() {
        return contactId;
    }

    @Override
    public int realmGet$contactType() {
        return contactType;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public int realmGet$groupAction() {
        return groupAction;
    }

    @Override
    public long realmGet$groupMuteTs() {
        return groupMuteTs;
    }

    @Override
    public boolean realmGet$hasCountryCode() {
        return hasCountryCode;
    }

    @Override
    public boolean realmGet$isFormatted() {
        return isFormatted;
    }

    @Override
    public boolean realmGet$isNew() {
        return isNew;
    }

    @Override
    public boolean realmGet$isSaved() {
        return isSaved;
    }

    @Override
    public boolean realmGet$isWafer() {
        return isWafer;
    }

    @Override
    public long realmGet$lastEventTs() {
        return lastEventTs;
    }

    @Override
    public RealmList<Contact> realmGet$members() {
        return members;
    }

    @Override
    public String realmGet$number() {
        return number;
    }

    @Override
    public String realmGet$originalNumber() {
        return originalNumber;
    }

    @Override
    public RecentChat realmGet$recentChat() {
        return recentChat;
    }

    @Override
    public String realmGet$resourceUrl() {
        return resourceUrl;
    }

    @Override
    public long realmGet$serverTs() {
        return serverTs;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$waferId() {
        return waferId;
    }

    @Override
    public String realmGet$waferName() {
        return waferName;
    }

    @Override
    public void realmSet$avatarTs(long avatarTs) {
        this.avatarTs = avatarTs;
    }

    @Override
    public void realmSet$composingTs(long composingTs) {
        this.composingTs = composingTs;
    }

    @Override
    public void realmSet$contactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public void realmSet$contactType(int contactType) {
        this.contactType = contactType;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$groupAction(int groupAction) {
        this.groupAction = groupAction;
    }

    @Override
    public void realmSet$groupMuteTs(long groupMuteTs) {
        this.groupMuteTs = groupMuteTs;
    }

    @Override
    public void realmSet$hasCountryCode(boolean hasCountryCode) {
        this.hasCountryCode = hasCountryCode;
    }

    @Override
    public void realmSet$isFormatted(boolean isFormatted) {
        this.isFormatted = isFormatted;
    }

    @Override
    public void realmSet$isNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public void realmSet$isSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    @Override
    public void realmSet$isWafer(boolean isWafer) {
        this.isWafer = isWafer;
    }

    @Override
    public void realmSet$lastEventTs(long lastEventTs) {
        this.lastEventTs = lastEventTs;
    }

    @Override
    public void realmSet$members(RealmList<Contact> members) {
        this.members = members;
    }

    @Override
    public void realmSet$number(String number) {
        this.number = number;
    }

    @Override
    public void realmSet$originalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }

    @Override
    public void realmSet$recentChat(RecentChat recentChat) {
        this.recentChat = recentChat;
    }

    @Override
    public void realmSet$resourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    @Override
    public void realmSet$serverTs(long serverTs) {
        this.serverTs = serverTs;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$waferId(String waferId) {
        this.waferId = waferId;
    }

    @Override
    public void realmSet$waferName(String waferName) {
        this.waferName = waferName;
    }
}
