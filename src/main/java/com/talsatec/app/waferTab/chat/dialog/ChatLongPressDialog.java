/*
 * Builds the options menu shown on a long press of a chat message and carries out the chosen
 * action. The constructor loads the message by id from the chat activity's Realm, then fills up to
 * five option slots (copy, save or download, info, forward, delete) according to the message's
 * text, media and status. onClick picks the action from the clicked view's id and dismisses the
 * dialog after every click. Deleting either rewrites the local record with a sender- or
 * receiver-deleted status or, for a message already sent, asks the authenticated connection to
 * delete it; both paths end in a star burst from the pressed view and a sound.
 */
package com.talsatec.app.waferTab.chat.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;

import com.velvaTra.FileHandler;
import com.plattysoft.leonids.ParticleSystem;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.forward.ForwardMessageActivity;
import com.talsatec.app.waferTab.chat.info.MessageInfoDialog;
import com.talsatec.app.waferTab.chat.preview.MessagePreviewDialog;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.media.AudioPlayer;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.utils.AppOptionsDialog;
import com.norlelor.WSManager;

import io.realm.Realm;

public class ChatLongPressDialog extends AppOptionsDialog implements View.OnClickListener {
  private static final String TAG = ChatLongPressDialog.class.getSimpleName();
  private ChatActivity chatActivity;
  /**
   * Loaded once in the constructor; every option decision and every action reads this same
   * instance.
   */
  private Message message;
  /**
   * The long-pressed view, used only as the origin of the delete animation.
   */
  private View view;

  public ChatLongPressDialog(View view, ChatActivity context, String messageId) {
    super(context);
    this.chatActivity = context;
    this.view = view;
    setOptionBack(R.string.xml_back);
    // Must be loaded before customize runs, because every option check reads the message.
    this.message = RealmMessageDBHelper.getMessageById(getRealm(), messageId);
    customize();
  }

  /**
   * Each helper checks its own condition and fills only its own fixed slot, independently of the
   * others.
   */
  private void customize() {
    showCopyTextOption();
    showSaveMessageOption();
    showMessageInfoOption();
    showForwardMessageOption();
    showDeleteMessageOption();
  }

  private void showCopyTextOption() {
    if (message.hasText()) {
      setOptionOne(R.string.copy_text, R.color.purple_color);
    }
  }

  private void showMessageInfoOption() {
    // Only sent group messages get the info option; for example, a sent one-to-one message returns
    // here.
    if (!message.isSentMsg() || !message.isGroup()) return;
    setOptionThree(R.string.message_info, R.color.purple_color);
  }

  private void showForwardMessageOption() {
    if (!message.checkIfDataValid(true)) return;
    setOptionFour(R.string.forwordmessage, R.color.purple_color);
  }

  /**
   * The chosen label matters later: saveMessage reads it back as the string id to decide between
   * previewing and re-downloading.
   */
  private void showSaveMessageOption() {
    MessageStatus msgStatus = message.getStatus();
    if (msgStatus.isDeleted()) return;

    // Non-media messages always get save_visuals, unless they are deleted.
    if (!message.isMediaMsg()) {
      setOptionTwo(R.string.save_visuals, R.color.purple_color);
    } else {
      // Media messages in receipt or read-report states, or whose file is still waiting to
      // download, downloading, or failed, get no save option. Every other status falls through to
      // default.
      switch (msgStatus) {
        case RECEIVED:
        case DELIVERY_SENT:
        case READ_REPORT_TO_SEND:
        case READ_SENT:
          return;
        case TO_DOWNLOAD_FILE:
        case FILE_DOWNLOADING:
        case FILE_DOWNLOAD_FAILED:
          return;
        default:
          FileHandler fileHandler = MainApplication.getFileHandler();
          // The first check that matches picks the label: invalidated image or audio data asks for
          // a re-download, invalidated video gets save_video, and anything else gets save_visuals.
          // Image is checked before video.
          if (message.checkIfImageDataInvalidated(fileHandler)) {
            setOptionTwo(R.string.download_message, R.color.purple_color);
          } else if (message.checkIfVideoDataInvalidated()) {
            setOptionTwo(R.string.save_video, R.color.purple_color);
          } else if (message.checkIfAudioDataInvalided(fileHandler)) {
            setOptionTwo(R.string.download_message, R.color.purple_color);
          } else {
            setOptionTwo(R.string.save_visuals, R.color.purple_color);
          }
          return;
      }
    }
  }

  private void showDeleteMessageOption() {
    MessageStatus msgStatus = message.getStatus();
    // Notification messages and deleted messages cannot be deleted.
    if (msgStatus.isNotification() || msgStatus.isDeleted()) return;
    setOptionFive(R.string.deletethismessage, R.color.purple_color);
  }

  /**
   * The view ids tv_one to tv_five are handled as option slots one to five, matching the setOption
   * calls in customize.
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_one:
        copyTextMessage();
        break;
      case R.id.tv_two:
        saveMessage(view);
        break;
      case R.id.tv_three: {
        Bundle bundle = new Bundle();
        // The info dialog receives only the message id under "messageId" and looks the rest up
        // itself.
        bundle.putString("messageId", message.realmGet$msgId());
        MessageInfoDialog messageInfo = new MessageInfoDialog();
        messageInfo.setArguments(bundle);
        messageInfo.show(chatActivity.getSupportFragmentManager(), "MessageInfoDialog");
      }
      break;
      case R.id.tv_four:

        Intent intent = new Intent(chatActivity, ForwardMessageActivity.class);
        intent.putExtra("messageId",message.realmGet$msgId());
        chatActivity.startActivity(intent);
        break;
      case R.id.tv_five:
        deleteMessage();
        break;
    }
    dismiss();
  }

  private void copyTextMessage() {
    // Messages deleted by the user are never copied, even when the option was shown.
    if(message.isDeletedByUser())
      return;

    ClipboardManager clipboard = (ClipboardManager) chatActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("WaferText", message.realmGet$msgText());
    clipboard.setPrimaryClip(clip);
  }

  private void saveMessage(View view) {
    if(message.isDeletedByUser())
      return;

    // The tag must hold an Integer string id. Ids other than the three handled below do nothing.
    int stringId = (int) view.getTag();
    switch (stringId) {
      case R.string.save_visuals:
        saveMessageVisual();
        break;
      case R.string.download_message:
      case R.string.save_video:
        downloadMessage();
        break;
    }
  }

  private void saveMessageVisual() {
    // stop all audio task
    BaseActivity activity = MainApplication.getInstance().getCurrentActivity();
    if (activity instanceof ChatActivity) {
      AudioPlayer audioPlayer = ((ChatActivity) activity).getAudioPlayer();
      if (audioPlayer != null) audioPlayer.stopAllTask();
    }

    // The preview is shown with the same current activity's fragment manager.
    FragmentManager fm = activity.getSupportFragmentManager();
    MessagePreviewDialog dialogFragment = new MessagePreviewDialog();

    Bundle bundle = new Bundle();
    bundle.putString("messageId", message.realmGet$msgId());
    // Opens the preview in save mode for this message.
    bundle.putBoolean("saveVisual", true);
    dialogFragment.setArguments(bundle);

    dialogFragment.show(fm, "MessagePreviewDialog");
  }

  private void downloadMessage() {
    FileHandler fileHandler = MainApplication.getFileHandler();
    fileHandler.reDownloadMessage(message.realmGet$msgId());

  }

  /**
   * Order of checks: already deleted does nothing, unsent marks the record SENDER_DELETED,
   * received marks it RECEIVER_DELETED, and anything else is a sent message that needs a request
   * to the server.
   */
  private void deleteMessage() {
    MessageStatus msgStatus = message.getStatus();
    if (msgStatus.isDeleted()) {
      return;
    } else if (msgStatus.isToSendMsg()) {
      deleteMessageById(MessageStatus.SENDER_DELETED);
    } else if (!msgStatus.isSentMsg()) {
      deleteMessageById(MessageStatus.RECEIVER_DELETED);
    } else {
      // sent message
      WSManager connection = MainApplication.getAuthenticatedConnection();
      // With no authenticated connection, or when sendDeleteMessage returns false, nothing changes
      // locally and no animation plays.
      if (connection != null) {
        boolean sent = connection.sendDeleteMessage(message.chatWithId(), message.realmGet$msgId(), message.isGroup());
        if(sent) {
          // The animation runs 200 ms later on the activity's UI handler, instead of immediately
          // as in the local-delete path.
          chatActivity.uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              onMessageDeleted();
            }
          }, 200);
        }
      }
    }
  }

  /**
   * The local record is rewritten with the given deleted status, then the animation plays at once.
   */
  private void deleteMessageById(MessageStatus deleteStatus) {
    RealmMessageDBHelper.deleteMessageById(getRealm(), message.realmGet$msgId(), deleteStatus);
    onMessageDeleted();
  }

  private void onMessageDeleted() {
    //FireWorks ANIMATION ON DELETE
    Drawable confetti = AppCompatResources.getDrawable(chatActivity, R.drawable.vector_star);
    if (confetti != null) {
      // Leonids particle system: at most 100 particles, each living 600 ms. oneShot then emits 100
      // of them from the pressed view, with speed 0.1–0.25, scale 0.25–0.8, and a 200 ms fade.
      ParticleSystem ps = new ParticleSystem(chatActivity, 100, confetti, 600L);
      ps.setSpeedRange(0.1f, 0.25f)
          .setFadeOut(200L)
          .setScaleRange(0.25f, 0.8f)
          .setRotationSpeedRange(100, 200)
          .oneShot(view, 100);
      // The sound plays only when the star drawable resolved, because it sits inside the null
      // check.
      NotificationHandler.playSound(chatActivity, "sounds/boom.mp3");
    }
  }

  /**
   * Uses the activity's Realm, so the lookup and the deletes share the activity's instance.
   */
  private Realm getRealm() {
    return chatActivity.getRealm();
  }
}
