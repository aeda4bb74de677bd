/*
 * Posts chat, call and knock notifications and plays short asset sounds through one shared
 * instance. The static entry points fetch the handler from MainApplication and call
 * sendNotificationImpl. That method checks the profile and per-type preferences, picks a sound and
 * target activity, builds a custom RemoteViews layout, and vibrates or plays sound according to
 * the ringer mode. Sounds go through a SoundPool cache keyed by asset path. A sound's first
 * request loads it asynchronously and parks its path and volume under the sample id until the load
 * listener plays and caches it.
 */
package com.talsatec.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.call.CallActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;
import com.talsatec.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationHandler {

    private static final String TAG = "NotificationHandler";
    /**
     * Every notification uses this request code with FLAG_ONE_SHOT and FLAG_UPDATE_CURRENT and is
     * posted with id 0. Each new notification therefore replaces the one before it, extras included.
     */
    private static final int REQUEST_CODE = 11101;
    /**
     * Created lazily by getInstance and reused afterwards.
     */
    private static NotificationHandler notificationHandler;
    private SoundPool soundPool;
    /**
     * Maps an asset path to its loaded SoundPool sample id, filled only after a successful load.
     */
    private Map<String, Integer> soundMap;
    /**
     * Entries are added in playSoundImpl and removed in the load listener, so they exist only
     * while a load is in flight.
     */
    private final Map<Integer, String> pendingPaths = new ConcurrentHashMap<>();
    private final Map<Integer, Float> pendingVolumes = new ConcurrentHashMap<>();
    /**
     * Running total used only to pick between the two negative "like" sounds; see
     * playLikeSoundImpl.
     */
    private int likeRandomIdx = 0;
    private Random random;

    private NotificationHandler() {
        soundMap = new ConcurrentHashMap<>();
        soundPool = createSoundPool();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Both entries are removed even when loading fails, so a failed sample leaves
                // nothing behind; status 0 means success, and the sound plays at the volume
                // captured when it was requested.
                String loadedPath = pendingPaths.remove(sampleId);
                Float loadedVolume = pendingVolumes.remove(sampleId);
                if (status == 0 && loadedPath != null && loadedVolume != null) {
                    soundMap.put(loadedPath, sampleId);
                    soundPool.play(sampleId, loadedVolume, loadedVolume, 10, 0, 1f);
                }
            }
        });
    }

    public static NotificationHandler getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler();
        }

        return notificationHandler;
    }

    public static void sendNotification(Contact contact, CharSequence alertMessage, NotificationType notificationType) {
        NotificationHandler notificationHandler = MainApplication.getNotificationHandler();
        notificationHandler.sendNotificationImpl(contact.chatWithId(), contact.realmGet$displayName(), alertMessage, notificationType);
    }

    public static void sendNotification(String chatWithId, String displayName, CharSequence alertMessage, NotificationType notificationType) {
        NotificationHandler notificationHandler = MainApplication.getNotificationHandler();
        notificationHandler.sendNotificationImpl(chatWithId, displayName, alertMessage, notificationType);
    }

    /**
     * Uses the locally stored profile picture when it exists and decodes. Otherwise it uses the
     * default group or user drawable, and the result is always cropped to a circle.
     */
    private static Bitmap getDisplayPic(Context context, String profileId, boolean isGroup) {
        Bitmap bitmap = null;

        FileHandler fileHandler = MainApplication.getFileHandler();
        File pic = fileHandler.getLocalFile(Directory.profile, profileId);
        if (pic.exists()) {
            bitmap = BitmapFactory.decodeFile(pic.getPath());
        }

        if (bitmap == null) {
            int img = isGroup ? R.drawable.ic_group_default_pic : R.drawable.ic_user_default_profile_pic;
            bitmap = BitmapFactory.decodeResource(context.getResources(), img);
        }
        return BitmapUtils.getCircleBitmap(bitmap);
    }

    public static void playSound(Context context, String filePath) {
        NotificationHandler notificationHandler = MainApplication.getNotificationHandler();
        notificationHandler.playSoundImpl(context, filePath);
    }

    public static void playLikeSound(boolean isPositive) {
        NotificationHandler notificationHandler = MainApplication.getNotificationHandler();
        notificationHandler.playLikeSoundImpl(isPositive);
    }

    private void sendNotificationImpl(String chatWithId, String displayName, CharSequence alertMessage, NotificationType notificationType) {
        AppPreferences appPreferences = MainApplication.getAppPreferences();
        // Nothing is shown or played until registration has set a profile.
        if (appPreferences.getRegistrationState().isProfileSet()) {

            Context applicationContext = MainApplication.getInstance().getApplicationContext();
            Intent intent = new Intent();
            String filePath;

            // Chat types obey the user's on/off setting and chosen sound path and return early
            // when disabled; knocks and calls always notify with fixed assets; any other type
            // returns.
            switch (notificationType) {
                case GROUP_CHAT:
                    if (appPreferences.isGroupChatNotification()) {
                        filePath = appPreferences.getGroupNotificationPath();
                    } else {
                        return;
                    }
                    break;
                case PRIV_CHAT:
                    if (appPreferences.isSingleChatNotification()) {
                        filePath = appPreferences.getSingleNotificationPath();
                    } else {
                        return;
                    }
                    break;
                case KNOCK:
                    filePath = "sounds/Knocking.mp3";
                    break;
                case CALL:
                    filePath = "sounds/tringtring.mp3";
                    intent.setClass(applicationContext, CallActivity.class);
                    intent.putExtra("incomingCall", true);
                    intent.putExtra("callWithId", chatWithId);
                    break;
                default:
                    return;
            }

            // Only CALL sets a component above, so every other type opens the chat screen for
            // chatWithId.
            if (intent.getComponent() == null) {
                intent.setClass(applicationContext, ChatActivity.class);
                intent.putExtra("chatWithId", chatWithId);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The shared request code and id 0 make each notification replace the previous one.
            PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews view = getRemoteView(applicationContext, chatWithId, alertMessage, displayName, notificationType.isGroup());

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(applicationContext)
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setTicker(applicationContext.getString(R.string.application_name))
                            .setAutoCancel(true)
                            .setCustomContentView(view)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setVibrate(new long[]{})
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setContentIntent(contentIntent);

            AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

            // Normal mode vibrates and plays the sound, vibrate mode only vibrates, and silent
            // mode does neither, but the notification is still posted in every mode.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                vibrate(applicationContext);
                playSound(applicationContext, filePath);
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                vibrate(applicationContext);
            }

            NotificationManager notificationService = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationService.notify(0, mBuilder.build());
        }
    }

    private RemoteViews getRemoteView(Context applicationContext, String chatWithId, CharSequence alertMessage, String displayName, boolean isGroup) {
        Bitmap displayPic = getDisplayPic(applicationContext, chatWithId, isGroup);

        RemoteViews remoteViews = new RemoteViews(applicationContext.getPackageName(), R.layout.custom_notification);

        remoteViews.setImageViewBitmap(R.id.iv_profile, displayPic);
        remoteViews.setTextViewText(R.id.tv_name, displayName);
        remoteViews.setTextViewText(R.id.tv_message, alertMessage);
        remoteViews.setTextViewText(R.id.tv_time, AppUtils.parseTime(System.currentTimeMillis()));

        return remoteViews;
    }

    private void vibrate(Context applicationContext) {
        Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        vibrator.vibrate(500);
    }

    /**
     * Each call adds 0 to 9 to the running index and resets it to 0 once it passes 1000. A
     * positive like always plays the same sound, and for a negative one the index's parity picks
     * the sound: 998 plus 7 gives 1005, reset to 0, which is even, so "woohoo".
     */
    private void playLikeSoundImpl(boolean isPositive) {
        if (random == null) {
            random = new Random();
        }
        likeRandomIdx += random.nextInt(10);
        if (likeRandomIdx > 1000) {
            likeRandomIdx = 0;
        }
        Context applicationContext = MainApplication.getInstance().getApplicationContext();
        if (isPositive) {
            playSoundImpl(applicationContext, "sounds/do_you_like_it.mp3");
        } else if (likeRandomIdx % 2 == 0) {
            playSoundImpl(applicationContext, "sounds/woohoo.mp3");
        } else {
            playSoundImpl(applicationContext, "sounds/you_got_it_1.mp3");
        }
    }

    private void playSoundImpl(final Context context, final String filePath) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The play volume is the notification stream level as a fraction of its maximum, for
        // example 3 of 7 gives about 0.43. At level 0 nothing is played or loaded.
        final float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        final float volume = actVolume / maxVolume;
        if (volume == 0) {
            return;
        }
        // Points the hardware volume keys at the notification stream while the current activity is
        // shown.
        BaseActivity currentActivity = MainApplication.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        }

        // A cached sample plays immediately; otherwise it is loaded, and playback happens in the
        // load listener under the returned sample id.
        if (soundMap.containsKey(filePath)) {
            final int soundId = soundMap.get(filePath);
            soundPool.play(soundId, volume, volume, 10, 0, 1f);
        } else {
            try {
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(filePath);
                final int soundId = soundPool.load(assetFileDescriptor, 10);
                pendingVolumes.put(soundId, volume);
                pendingPaths.put(soundId, filePath);
                assetFileDescriptor.close();
            } catch (IOException e) {
                Logger.debug(TAG, "playSound: " + filePath, e);
            }
        }
    }

    /**
     * API 21 and later builds the pool with notification-communication audio attributes; older
     * versions use the deprecated constructor.
     */
    private SoundPool createSoundPool() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                createNewSoundPool()
                : createOldSoundPool();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    private SoundPool createOldSoundPool() {
        // Limited to one simultaneous stream on the notification audio stream.
        return new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
    }
}
