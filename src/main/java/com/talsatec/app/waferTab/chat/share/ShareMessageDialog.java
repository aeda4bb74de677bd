/*
 * Shows a bottom sheet that lets the user post one chat message to Facebook, Twitter or both, or
 * copy a server-made share link to the clipboard. setMessage must run first: it saves a Realm copy
 * of the message and listens to it, so when the server later writes a share link or an upload
 * failure, the change arrives in onChange. Text, stickers and single-layer photos or sketches are
 * posted directly. Other messages first get a share link, which is then posted with a thumbnail or
 * copied. Every platform callback ends in onShareResult, which counts down a latch sized to the
 * checked platforms to decide when to show success.
 */
package com.talsatec.app.waferTab.chat.share;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.velvaTra.FileHandler;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Media;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.StickerDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.Sticker;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.MessageStatus;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ShareMessageDialog extends Dialog implements View.OnClickListener, RealmObjectChangeListener<Message>, FacebookCallback<Sharer.Result>, retrofit2.Callback<Tweet>, CompoundButton.OnCheckedChangeListener {
    /**
     * Suffix added to posted text; the leading space lets it follow the message directly, so
     * "hello" becomes "hello" followed by the hashtag.
     */
    private static final String HASHTAG = " #WaferMessenger";
    private static final String TAG = ShareMessageDialog.class.getSimpleName();
    private ChatActivity mChatActivity;
    private Typeface mTypeFace;

    private CheckBox check_facebook_selector;
    private CheckBox check_twitter_selector;
    private TextView tvFacebookLogin;
    private TextView tvTwitterLogin;
    private Button btnShare;
    /**
     * Realm-managed copy of the message being shared. setMessage creates it and dismiss deletes
     * it, so every share path and dismiss itself assume setMessage has already run.
     */
    private Message realmMessage;
    private ShareUploadProgressDialog shareProgressDialog;
    /**
     * Stays null until the first Share press. onChange reads null as "the copy button asked for
     * the link" and non-null as "post the link". Its starting count equals the number of checked
     * platforms.
     */
    private CountDownLatch countDownLatch;
    private TwitterAuthClient twitterAuthClient;
    private CallbackManager mFacebookCallbackManager;
    private LoginManager mFacebookLoginManager;
    /**
     * Scratch image (a copied sticker or a decoded thumbnail) that dismiss deletes. A photo read
     * straight from local storage is never stored here, so it is never deleted.
     */
    private File tempFile;

    public ShareMessageDialog(ChatActivity chatActivity) {
        super(chatActivity, R.style.dialogSlideAnim);
        this.mChatActivity = chatActivity;
        mTypeFace = MainApplication.getInstance().getAppTypeFace();
        shareProgressDialog = new ShareUploadProgressDialog(this);
    }

    /**
     * Overwrites user and group on the caller's object before copying, so the caller's instance is
     * changed too. copyToRealmOrUpdate replaces any stored row with the same primary key. The
     * listener goes on the managed result, because only managed objects send change notifications.
     */
    public void setMessage(final Message message) {
        message.realmSet$user("sharedMessage");
        message.realmSet$groupId("sharedMessage");
        // realmMessage is read on the very next statement, so this transaction must have finished
        // by the time executeTransaction returns.
        mChatActivity.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realmMessage = realm.copyToRealmOrUpdate(message);
            }
        });
        realmMessage.addChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_message_layout);
        //Initialize Twitter SDK
        Twitter.initialize(getContext());

        // size the dialog's window to the screen width
        ScreenResolution sr = new ScreenResolution(mChatActivity);
        // This width is applied at once, but the MATCH_PARENT attributes set further down replace
        // it.
        int dialogWidth = sr.getWidth();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Login results reach this manager only when the dialog's onActivityResult forwards them,
        // so the hosting activity has to call it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookLoginManager = LoginManager.getInstance();
        mFacebookLoginManager.registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Shows and checks the Facebook box; the check-change listener then
                        // re-enables the Share button.
                        check_facebook_selector.setVisibility(View.VISIBLE);
                        tvFacebookLogin.setVisibility(View.GONE);
                        check_facebook_selector.setChecked(true);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error both log out, so a partial login does not leave
                        // isLoggedFaceBook returning true.
                        mFacebookLoginManager.logOut();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        mFacebookLoginManager.logOut();
                    }
                });
        // A second pass on the same window: full width, content height, pinned to the bottom edge,
        // with a transparent window background.
        Window dialGLogWindow = getWindow();
        if (dialGLogWindow != null) {
            dialGLogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialGLogWindow.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialGLogWindow.setAttributes(layoutParams);
            dialGLogWindow.setGravity(Gravity.BOTTOM);
        }

        // Views
        TextView dialog_draw_share_tv_header = (TextView) findViewById(R.id.dialog_draw_share_tv_header);
        ImageView ivFacebook = (ImageView) findViewById(R.id.ic_facebook);
        ImageView ivTwitter = (ImageView) findViewById(R.id.ic_twitter);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        TextView tv_or = (TextView) findViewById(R.id.tv_or);
        tvFacebookLogin = (TextView) findViewById(R.id.tv_use_facebook);
        tvTwitterLogin = (TextView) findViewById(R.id.tv_use_twitter);
        btnShare = (Button) findViewById(R.id.btn_share);
        Button btnCreateOrCopyLink = (Button) findViewById(R.id.btn_copy_to_clipboard);
        check_facebook_selector = (CheckBox) findViewById(R.id.check_facebook_selector);
        check_twitter_selector = (AppCompatCheckBox) findViewById(R.id.check_twitter_selector);

        // set type face
        dialog_draw_share_tv_header.setTypeface(mTypeFace, Typeface.BOLD);
        tv_back.setTypeface(mTypeFace, Typeface.BOLD);
        tv_or.setTypeface(mTypeFace, Typeface.BOLD);
        btnCreateOrCopyLink.setTypeface(mTypeFace, Typeface.BOLD);
        tvTwitterLogin.setTypeface(mTypeFace, Typeface.BOLD);
        tvFacebookLogin.setTypeface(mTypeFace, Typeface.BOLD);
        btnShare.setTypeface(mTypeFace, Typeface.BOLD);

        tvFacebookLogin.setVisibility(View.VISIBLE);
        tvTwitterLogin.setVisibility(View.VISIBLE);

        tv_back.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        tvFacebookLogin.setOnClickListener(this);
        tvTwitterLogin.setOnClickListener(this);
        btnCreateOrCopyLink.setOnClickListener(this);

        // Both boxes start hidden. Each is then shown and pre-checked only if that platform
        // already has a session; otherwise its login link stays visible.
        check_facebook_selector.setVisibility(View.GONE);
        check_twitter_selector.setVisibility(View.GONE);
        Boolean isLoginFb = isLoggedFaceBook();
        check_facebook_selector.setVisibility(isLoginFb ? View.VISIBLE : View.GONE);
        tvFacebookLogin.setVisibility(isLoginFb ? View.GONE : View.VISIBLE);
        check_facebook_selector.setChecked(isLoginFb);
        boolean isLoginTwitter = isLoggedTwitter();
        check_twitter_selector.setVisibility(isLoginTwitter ? View.VISIBLE : View.GONE);
        tvTwitterLogin.setVisibility(isLoginTwitter ? View.GONE : View.VISIBLE);
        check_twitter_selector.setChecked(isLoginTwitter);
        // Listeners are attached after the initial setChecked calls, so the starting state is
        // applied once, by the call below, rather than through the listeners.
        check_facebook_selector.setOnCheckedChangeListener(this);
        check_twitter_selector.setOnCheckedChangeListener(this);
        checkAndSetSharingEnabled();
    }

    private boolean isLoggedTwitter() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    private boolean isLoggedFaceBook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Asks for publish permission; the outcome arrives through the callback registered in
     * onCreate.
     */
    private void loginFacebook() {
        mFacebookLoginManager.logInWithPublishPermissions(mChatActivity, Collections.singletonList("publish_actions"));
    }

    private void loginTwitter() {
        // Created on first use and then kept, so onActivityResult forwards to the same instance
        // that started the login. It stays null until the Twitter login link is tapped.
        if (twitterAuthClient == null)
            twitterAuthClient = new TwitterAuthClient();
        twitterAuthClient.authorize(mChatActivity, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                check_twitter_selector.setVisibility(View.VISIBLE);
                tvTwitterLogin.setVisibility(View.GONE);
                check_twitter_selector.setChecked(Boolean.TRUE);
            }

            @Override
            public void failure(TwitterException exception) {
                // A failure only logs, so the login link stays visible and the box stays hidden.
                Logger.debug(TAG, "Twitter : " + exception);
            }
        });
    }

    private void checkAndSetSharingEnabled() {
        checkAndSetSharingEnabled(check_facebook_selector.isChecked() || check_twitter_selector.isChecked());
    }

    /**
     * The button's look and clickability follow whether at least one platform is checked. For
     * example, with both boxes unchecked it shows grey and cannot be clicked.
     */
    private void checkAndSetSharingEnabled(Boolean isSelector) {
        btnShare.setClickable(isSelector);
        btnShare.setBackgroundResource(isSelector ? R.drawable.ic_share_large_button : R.drawable.ic_share_large_gray);
        COLOR color = isSelector ? COLOR.PURPLE : COLOR.GREY_LIGHT;
        btnShare.setTextColor(color.get());
    }

    /**
     * Asks the server for a share link. The link comes back later through onChange, when the
     * shareLink field changes.
     */
    private void startLinkCreation() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        // With no authenticated connection, failure is reported at once and no progress is shown.
        if (connection == null) {
            onShareResult(false);
            return;
        }
        shareProgressDialog.showLinkCreation();
        // Media messages are uploaded by msgId first. For other messages a false return from
        // shareMessage means the request was not sent.
        if (realmMessage.isMediaMsg()) {
            MainApplication.getFileHandler().uploadMessage(realmMessage.realmGet$msgId());
        } else if (!connection.shareMessage(realmMessage, null)) {
            onShareResult(false);
        }

    }

    private void shareMessageLink() {
        // Without internet the method returns quietly: no progress dialog and no latch.
        if (!AppUtils.isConnectingToInternet()) {
            return;
        }
        // Latch size. With both boxes checked the count is 2, so success needs one confirmation
        // from each platform.
        int count = 0;
        if (check_facebook_selector.isChecked())
            count++;
        if (check_twitter_selector.isChecked())
            count++;

        if (count == 0) {
            return;
        }

        shareProgressDialog.showUploading();
        countDownLatch = new CountDownLatch(count);
        FileHandler fileHandler = MainApplication.getFileHandler();
        // Message kinds are tried in this order: text, sticker, single-layer photo or sketch.
        // Anything else goes through link creation and is posted once onChange receives the link.
        if (realmMessage.hasText()) {
            String message = realmMessage.realmGet$msgText();
            // Facebook gets the bare text; Twitter gets the text with the hashtag appended.
            String tweet = message + HASHTAG;
            if (check_facebook_selector.isChecked()) {
                shareTextOnFacebook(message);
            }
            if (check_twitter_selector.isChecked()) {
                shareTextOnTwitter(tweet, null);
            }
        } else if (realmMessage.hasSticker()) {
            Sticker sticker = StickerDBHelper.getInstance().getStickerByS3Path(realmMessage.realmGet$msgSticker());
            // The sticker is copied to a scratch file and kept in tempFile, so dismiss removes it.
            tempFile = fileHandler.copySticker(sticker);
            if (check_facebook_selector.isChecked()) {
                shareMediaOnFacebook(Uri.fromFile(tempFile), "");
            }
            if (check_twitter_selector.isChecked()) {
                shareMediaOnTwitter(HASHTAG, tempFile);
            }
        } else if (realmMessage.isSingleLayer() && (realmMessage.hasPhoto() || realmMessage.hasSketch())) {
            // The local file may not exist. In that case shareMediaOnTwitter falls back to a
            // text-only tweet.
            File file = fileHandler.getLocalFile(realmMessage.getImageDir(), realmMessage.getImageFileKey());
            if (check_facebook_selector.isChecked()) {
                shareMediaOnFacebook(Uri.fromFile(file), "");
            }
            if (check_twitter_selector.isChecked()) {
                shareMediaOnTwitter(HASHTAG, file);
            }
        } else {
            startLinkCreation();
        }
    }

    private void shareTextOnTwitter(String tweet, String mediaId) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        TwitterApiClient twitterApiClient = new TwitterApiClient(session);
        StatusesService statusesService = twitterApiClient.getStatusesService();
        // A null mediaId posts text only; otherwise the tweet attaches media uploaded earlier. The
        // result arrives in this class's onResponse or onFailure.
        Call<Tweet> call = statusesService.update(tweet, null, null, null, null, null, null, null, mediaId);
        call.enqueue(this);
    }

    /**
     * Two steps: upload the file to the media endpoint, then post the tweet with the returned
     * media id string. A null or missing file becomes a text-only tweet instead.
     */
    private void shareMediaOnTwitter(final String tweet, File file) {
        if (file == null || !file.exists()) {
            shareTextOnTwitter(tweet, null);
            return;
        }
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        TwitterApiClient twitterApiClient = new TwitterApiClient(session);
        // The MIME type comes from the message's image directory, even when the file is a copied
        // sticker or a thumbnail.
        MediaType mediaType = MediaType.parse(realmMessage.getImageDir().getMimeType());
        RequestBody requestBody = RequestBody.create(mediaType, file);

        Call<Media> media = twitterApiClient.getMediaService().upload(requestBody, null, null);
        media.enqueue(new com.twitter.sdk.android.core.Callback<Media>() {
            @Override
            public void success(Result<Media> result) {
                // The success callback can still carry an HTTP error response, so the status is
                // checked before the tweet is posted.
                if (!result.response.isSuccessful()) {
                    onShareResult(false);
                } else {
                    shareTextOnTwitter(tweet, result.data.mediaIdString);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                onShareResult(false);
            }
        });
    }

    private void shareTextOnFacebook(String msgString) {
        Bundle params = new Bundle();
        params.putString("message", msgString);
        // Posts to the current user's feed through the Graph API with the current token. Any error
        // on the response counts as failure.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", params,
                HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                onShareResult(response.getError() == null);
            }
        });
        request.executeAsync();
    }

    private void shareMediaOnFacebook(Uri uri, String caption) {
        // Caption is empty for direct media and holds the share link for link-based shares.
        // ShareApi reports back to this class's onSuccess, onCancel and onError.
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(uri)
                .setCaption(caption)
                .setUserGenerated(true)
                .build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        ShareApi.share(photoContent, this);
    }

    @Override
    public void onChange(@NonNull Message message, ObjectChangeSet changeSet) {
        // A shareLink change is routed by whether Share was pressed. With no latch, the copy
        // button started it and the link goes to the clipboard.
        if (changeSet.isFieldChanged("shareLink")) {
            if (countDownLatch == null)
                copyLinkToClipBoard(message.realmGet$shareLink());
            else
                shareLinkOnSocial(message.realmGet$shareLink());
        }
        // An upload-failure status reports failure by itself. This also covers media uploads that
        // never produce a link.
        if (message.getStatus() == MessageStatus.FILE_UPLOAD_FAILED) {
            onShareResult(false);
        }
    }

    private void shareLinkOnSocial(String shareLink) {
        // If the thumbnail bytes decode, they are saved to a scratch file and posted as an image.
        // Otherwise Facebook gets a plain link post, and Twitter falls back to text when tempFile
        // is null.
        if (realmMessage.realmGet$msgThumb() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(realmMessage.realmGet$msgThumb(), 0, realmMessage.realmGet$msgThumb().length);
            if (bitmap != null) {
                tempFile = MainApplication.getFileHandler().getTemporaryFile();
                BitmapUtils.saveBitmap(getContext(), bitmap, tempFile);
            }
        }
        if (check_facebook_selector.isChecked()) {
            if (tempFile != null)
                shareMediaOnFacebook(Uri.fromFile(tempFile), shareLink);
            else
                shareLinkOnFacebook(shareLink);
        }
        if (check_twitter_selector.isChecked()) {
            // The tweet is the hashtag, a space, then the link.
            String tweet = HASHTAG + " " + shareLink;
            shareMediaOnTwitter(tweet, tempFile);
        }
    }

    private void copyLinkToClipBoard(String shareLink) {
        if (shareProgressDialog != null) {
            // Marks link creation as done on the progress dialog, then replaces the clipboard
            // contents with the link.
            shareProgressDialog.onLinkCreated();
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", shareLink);
        clipboard.setPrimaryClip(clip);
    }

    private void shareLinkOnFacebook(String urlString) {
        Uri contentUrl = Uri.parse(urlString);
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(contentUrl).build();
        ShareApi.share(content, this);
    }

    @Override
    public void dismiss() {
        // The listener is removed before the row is deleted, so the deletion is never delivered to
        // onChange. Deleting the managed copy undoes setMessage; the scratch image is removed
        // last.
        realmMessage.removeChangeListener(this);
        mChatActivity.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realmMessage.deleteFromRealm();
            }
        });
        if (shareProgressDialog != null && shareProgressDialog.isShowing()) {
            shareProgressDialog.dismiss();
        }
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        super.dismiss();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Twitter is forwarded only if a login started here created the auth client.
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                dismiss();
                break;
            case R.id.tv_use_facebook:
                loginFacebook();
                break;
            case R.id.tv_use_twitter:
                loginTwitter();
                break;
            case R.id.btn_share:
                shareMessageLink();
                break;
            // Reuses startLinkCreation without making a latch, so the link that comes back goes to
            // the clipboard.
            case R.id.btn_copy_to_clipboard:
                startLinkCreation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        onShareResult(true);
    }

    @Override
    public void onCancel() {
        onShareResult(false);
    }

    @Override
    public void onError(FacebookException error) {
        onShareResult(false);
    }

    /**
     * Shared completion point. Any failure shows failure at once. A success counts the latch down
     * and shows success only at zero. With both platforms, the first success leaves 1 and nothing
     * shows. With no latch (the copy flow), a success is ignored here.
     */
    private void onShareResult(boolean success) {
        if (!success) {
            shareProgressDialog.onFailed();
        } else if (countDownLatch != null) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0)
                shareProgressDialog.onSuccess();
        }
    }

    @Override
    public void onResponse(Call<Tweet> call, Response<Tweet> result) {
        // A tweet response with a non-2xx status counts as failure.
        onShareResult(result.isSuccessful());
    }

    @Override
    public void onFailure(Call<Tweet> call, Throwable t) {
        onShareResult(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Any toggle recomputes the Share button from both boxes.
        checkAndSetSharingEnabled();
    }
}
