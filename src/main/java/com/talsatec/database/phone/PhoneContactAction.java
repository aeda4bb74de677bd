package com.talsatec.database.phone;

public class PhoneContactAction {
    private final boolean isChat;
    private final String number;

    public PhoneContactAction(String mimeType, String number) {
        // Any mimeType other than exactly the chat row's (PhoneUtils.MIMETYPE_CHAT) counts as a
        // call. A null mimeType throws.
        this.isChat = mimeType.equals("vnd.android.cursor.item/com.talsatec.chat");
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChat() {
        return isChat;
    }

    public boolean isCall() {
        return !isChat;
    }

}
