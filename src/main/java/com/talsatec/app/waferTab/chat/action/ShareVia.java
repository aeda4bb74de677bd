/*
 * Lists the share targets and maps each one to the package name of the app that receives the
 * shared content. SMS and COPY have no dedicated app, so they map to null.
 */
package com.talsatec.app.waferTab.chat.action;

enum ShareVia {
    SMS, COPY, FACEBOOK, WHATSAPP, VIBER, SNAPCHAT, SKYPE;

    // Package Name of Apps
    public final static String FB_MESSENGER_PACKAGE = "com.facebook.orca";
    public final static String SKYPE_PACKAGE = "com.skype.raider";
    public final static String VIBER_PACKAGE = "com.viber.voip";
    public final static String WHATSAPP_PACKAGE = "com.whatsapp";
    public final static String SNAPCHAT_PACKAGE = "com.snapchat.android";

    /**
     * A null result marks a target that is not tied to a specific app, so callers must check for
     * null before using it as a package.
     */
    public String getPackage() {

        switch (this) {
            case FACEBOOK:
                return FB_MESSENGER_PACKAGE;
            case WHATSAPP:
                return WHATSAPP_PACKAGE;
            case VIBER:
                return VIBER_PACKAGE;
            case SNAPCHAT:
                return SNAPCHAT_PACKAGE;
            case SKYPE:
                return SKYPE_PACKAGE;
            case SMS:
            case COPY:
            default:
                return null;
        }
    }
}
