/*
 * Holds application-wide constants: intent extra keys, sound asset paths, account identifiers,
 * server and site URL bases, push payload values, presence labels and user-facing message text.
 * Nearly all are literal values. NOTIFICATION_SOUND is built when the class is initialized, from
 * RingToneDirectory and the private notification file name. The private host and notification-name
 * fields only feed other constants in this class.
 */
package com.talsatec.utils;

import java.util.Locale;

public class AppConstants
{



    public static final String SHARED_MESSAGE = "sharedMessage";
    public static final String DATA = "data";


    public static final String DEFAULT_WAFER_STATUS = "Hey, i am using Wafer";

    public static final String WAFER_ADMIN_USER_ID = "00000000000000000000000000000000";
    public static final String WAFER_ACCOUNT_DISPLAY_NAME = "Wafer";


    /**
     * Paths relative to an asset root, grouped under a sounds folder.
     */
    public static final String WOOHOO_SOUND_FILE_PATH = "sounds/woohoo.mp3";
    public static final String YOU_GOT_IT_1_SOUND_FILE_PATH = "sounds/you_got_it_1.mp3";
    public static final String DO_YOU_LIKE_IT_SOUND_FILE_PATH = "sounds/do_you_like_it.mp3";
    public static final String BOOM_SOUND = "sounds/boom.mp3";
    public static final String KNOCKING_SOUND_FILE_PATH = "sounds/Knocking.mp3";
    public static final String RINGER_SOUND = "sounds/tringtring.mp3";


    /**
     * A custom intent action string; senders and receivers must use this exact value to match.
     */
    public static final String INTENT_ACTION_SHARE = "com.talsatec.INTENT.SHARE_ACTION";




    public static final String ACCOUNT_NAME = "Wafer";
    /**
     * Account type and name used together to identify the app's account entries.
     */
    public static final String ACCOUNT_TYPE = "com.talsatec";

    /**
     * Link bases end with a slash, so an identifier can be appended directly.
     */
    public static final String WAFER_SHARE_LINK_BASE_PATH = "https://chat.service.example/sm/";

    public static final String NON_WAFER_PRIV_LINK_BASE_PATH = "https://chat.service.example/nwp/";
    public static final String NON_WAFER_GROUP_LINK_BASE_PATH = "https://chat.service.example/nwi/";
    public static final String NON_WAFER_CALL_LINK_BASE_PATH = "https://chat.service.example/nwc/";

    public static final String MESSAGE_NOT_SENT = "Message not sent...";

    public static final String WAFER_SITE = "http://www.app-site.example/";
    public static final String WAFER_TERM_AND_CONDITION = "http://www.app-site.example/terms-and-conditions/";
    public static final String WAFER_PRIVACY_POLICY = "https://www.app-site.example/privacy-policy";

    public static final String KNOCK_MSG = "just Knocked to you! ";
    public static final String CALL_MSG = "is Calling you! ";

    public static final String SHARE_WAFER_FRIEND = "Download Wafer http://www.app-site.example/";

    /**
     * Upper limit on members in a group; any check against it happens outside this class.
     */
    public static final int    MAX_GROUP_MEMBER = 256;

    public static final String CLIP_TEXT_LABEL = "WaferText";

    /**
     * Uses the wss scheme, so the connection is a TLS-secured WebSocket rather than a REST call.
     */
    public static final String WS_SERVER_REST_PATH = "wss://chat.service.example/c2s/wafer";


    public static final String INTENT_GROUP_MEMBERS = "members";
    public static final String DEF_LANGUAGE = "en";
    /**
     * Initial timer text, in two-digit minutes and seconds.
     */
    public static final String START_TIME = "00:00";



    public static final String INTENT_CHAT_WITH_ID= "chatWithId";
    public static final String INTENT_CALL_WITH_ID= "callWithId";

    public static final String INTENT_INCOMING_CALL= "incomingCall";


    public static final String INTENT_GROUP = "group";

    public static final int DEF_PROFILE_IMG_SIZE = 200;


    private static final String SERVER_HOST_PORD = "chat.service.example";
    private static final String SERVER_HOST_DEV = "dev.service.example";

    /**
     * The active host is chosen at compile time by which private host is assigned here; nothing
     * switches it at runtime.
     */
    private static final String SERVER_HOST = SERVER_HOST_PORD;

    public static final String VOICE_CALL = "voice_call";
    public static final String RETURN_TO_SCREEN = "screen";
    public static final String INTENT_MESSAGE_ID = "messageId";

    /**
     * Package-private, so visible only within com.talsatec.utils.
     */
    static final int UUID_LEN = 32;


    public static final int MAX_AUTO_DOWNLOAD_TRIES = 3;

    public static final String ADJUST_DEFAULT_TRACKER = "YOUR_ADJUST_TRACKER";
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";



    public static final String INTENT_SELECTED_TAB = "whichtab";
    public static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";






    public static final String INTENT_FILE_PATH = "filePath";

    public static final String INTENT_SAVE_VISUAL = "saveVisual";


    public static final String INTENT_POSITION = "position";

    private static final String NOTIFICATION_SOUND_FILE_PATH = "Wafer_Default.mp3";

    /**
     * Has slashes at both ends, so it can be placed between a storage root and a file name.
     */
    public static final String WAFER_LOCATION = "/wafer/";

    public static final String IMAGE_TEMP_NAME = "IMG_";
    public static final String INTENT_OPEN_EDITOR = "openEditor";


    public final static String RingToneDirectory = "tones";


    public static final String WAFER_VERSION = "https://chat.service.example/static/version/json/android";
    public static final String APP_VERSION = "version";

    public static final String DEV_FLAVOR = "development";

    public static final String TEMP_PROFILE_PIC = "tempProfilePic";

    /**
     * Matches Android's connectivity-change broadcast action, for use when filtering that
     * broadcast.
     */
    public static final String NETWORK_INTENT = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String PUSH_TYPE = "push_type";
    public static final String PUSH_TYPE_CALL = "call";
    public static final String PUSH_TYPE_KNOCK = "knock";

    public static final String PRESENCE_ONLINE = "Online";
    public static final String PRESENCE_OFFLINE = "Offline";

    /**
     * String forms of booleans, for comparing against text values such as push payload fields.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String PUSH_TYPE_MESSAGE = "message";

    /**
     * Custom MIME types, which must match exactly wherever chat or call entries are matched by
     * type.
     */
    public static final String MIME_TYPE_CHAT = "com.talsatec.chat";
    public static final String MIME_TYPE_CALL = "com.talsatec.call";

    /**
     * Resolves to "tones/Wafer_Default.mp3". Both inputs are compile-time constants, so
     * initialization order cannot leave them null. The fixed English locale keeps the formatting
     * independent of the device locale.
     */
    public static final String NOTIFICATION_SOUND = String.format(Locale.ENGLISH,"%s/%s", RingToneDirectory, NOTIFICATION_SOUND_FILE_PATH);


    public static final String FORCE_UPGRADE = "force_upgrade";
}
