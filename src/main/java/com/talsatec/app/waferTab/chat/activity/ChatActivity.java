/*
 * Runs a single conversation screen. It finds the contact from the launching intent and shows that
 * contact's messages in a list backed by live Realm query results. It also hosts a slide-up editor
 * whose six composing tabs are stacked as layers in one square container. The sliding panel's
 * state listener opens and closes the editor, the shared viewState field records which tab is on
 * screen, and a seek bar sends the composed layers either into the chat or into a share dialog.
 * Typing and presence arrive as broadcasts registered in onResume and removed in onPause, while
 * contact changes arrive through a Realm listener added in onStart and removed in onStop. Unsent
 * layers are written to the contact's draft record in onStop and restored into the tabs on
 * creation.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvaTra.FileHandler;
import com.velvaTra.FileUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.call.CallActivity;
import com.talsatec.app.call.CallOptionsDialog;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.chat.action.ChatActionsDialog;
import com.talsatec.app.waferTab.chat.dialog.ClearComposingMessageDialog;
import com.talsatec.app.waferTab.chat.editor.ComposingTabView;
import com.talsatec.app.waferTab.chat.editor.EditorSettingsDelegate;
import com.talsatec.app.waferTab.chat.editor.EditorTabType;
import com.talsatec.app.waferTab.chat.editor.audio.AudioTabView;
import com.talsatec.app.waferTab.chat.editor.photo.PhotoTabView;
import com.talsatec.app.waferTab.chat.editor.sketch.SketchTabView;
import com.talsatec.app.waferTab.chat.editor.sticker.StickerTabView;
import com.talsatec.app.waferTab.chat.editor.text.QuickSendListener;
import com.talsatec.app.waferTab.chat.editor.text.TextProcessingListener;
import com.talsatec.app.waferTab.chat.editor.text.TextTabView;
import com.talsatec.app.waferTab.chat.editor.video.VideoTabView;
import com.talsatec.app.waferTab.chat.share.ShareMessageDialog;
import com.talsatec.app.waferTab.chat.share.ShareMessageParcel;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.app.waferTab.group.activity.GroupProfileActivity;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Composing;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.database.phone.PhoneContactAction;
import com.talsatec.database.phone.PhoneUtils;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.CallingActivityType;
import com.talsatec.enums.ContactType;
import com.talsatec.enums.Directory;
import com.talsatec.enums.GroupAction;
import com.talsatec.media.AudioPlayer;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.nonwafer.WSNonWaferCallUrl;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own listener for clicks, permission results, editor settings, quick text sending,
 * contact changes, the first global layout and list touches, so each setup method registers this
 * same instance.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, PermissionCallBack,
        EditorSettingsDelegate, QuickSendListener, RealmObjectChangeListener<Contact>,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {

    /**
     * Request codes matched in onActivityResult: SEND_CAMERA_IMAGE and SEND_GALLERY_IMAGE fill the
     * photo tab, and REQUEST_CODE_STICKER fills the sticker tab.
     */
    public final static int SEND_CAMERA_IMAGE = 102;
    public final static int SEND_GALLERY_IMAGE = 103;
    public final static int REQUEST_CODE_STICKER = 104;
    /**
     * Created together with the activity, so it posts to the main thread; it is used for delayed
     * editor fills, the send after text processing, and re-enabling tab toggles.
     */
    public final Handler uiThreadHandler = new Handler();
    public ImageView iv_chat_actions;
    /**
     * The conversation's contact, looked up once in getIntentData. While it stays null, onCreate
     * sets up no tabs or listeners and every later lifecycle method returns early.
     */
    private Contact contactData;
    private RelativeLayout rel_tab_show_layout, rel_send_bar;
    private ImageView iv_like_imageView, iv_chat_compose_clear, iv_chat_act_back, iv_chat_draw_setting;
    private RecyclerView recyclerView;
    private LinearLayout lv_knock_clicker, layout_sliding;
    private RelativeLayout rel_parent_list;
    private TextView tv_is_online, tvDisplayName, tv_chat_act_back;
    private CircleImageView iv_chat_act_userImage;
    private SeekBar mSeekBar;
    private SlidingUpPanelLayout mLayout;
    /**
     * The editor tab now on screen, or HIDDEN when the panel is closed; TabClickListener sets it
     * before the panel opens, and the panel listener puts it back to HIDDEN on collapse.
     */
    private EditorTabType viewState = EditorTabType.HIDDEN;
    /**
     * Insertion order (sketch, text, photo, audio, video, sticker) fixes the order of every loop
     * over the tabs, including the list getViewsContainingData returns.
     */
    private LinkedHashMap<EditorTabType, ComposingTabView> composingTabViews = new LinkedHashMap<>();
    /**
     * Share request taken from the launching intent; it is applied once after the first layout and
     * then set to null.
     */
    private ShareMessageParcel shareParcel;
    /**
     * Set by closeEditor and run by onPanelClosed once the editor has closed, then cleared so it
     * fires only once.
     */
    private Runnable onPanelClosedOneTimeRunnable;
    /**
     * Last status text shown for a one-to-one chat; a typing event overwrites it with the online
     * string.
     */
    private String lastPresenceStatus = "";
    private boolean showOnlyMessagesWithLikes = false;
    /**
     * True when the screen was opened from a contact link or a share. Back then only finishes,
     * instead of also relaunching TabActivity.
     */
    private boolean closeActivityOnBackPress;
    private boolean openEditorOnStart = false, initCallOnStart = false;
    /**
     * A positive value is a request time in milliseconds. onStart starts the call if that time is
     * recent enough, and startCallActivity sets it back to zero.
     */
    public long initCallOnResumeTs = 0;
    private ShareMessageDialog shareMessageDialog;
    private ChatAdapter mChatsAdapter;
    private ChatActionsDialog chatActionsDialog;
    private View rootView, bottomLayout;
    /**
     * Live query results for the contact's messages, all and liked only; the like toggle swaps the
     * adapter between them without querying again.
     */
    private RealmResults<Message> allMessages, likedMessages;
    /**
     * Each broadcast action string is an AppBroadCastEvent name, and its extra is stored under
     * that same name, so valueOf and event.name() recover both. Only the three actions added in
     * onResume reach this receiver.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppBroadCastEvent event = AppBroadCastEvent.valueOf(intent.getAction());
            switch (event) {
                case CHAT_EVENT_TYPING:
                    Composing typing = intent.getParcelableExtra(event.name());
                    updateTyping(typing);
                    break;
                case CHAT_EVENT_GROUP_TYPING:
                    Composing groupTyping = intent.getParcelableExtra(event.name());
                    updateGroupTyping(groupTyping);
                    break;
                case PRESENCE_UPDATE:
                    ArrayList<String> params = intent.getStringArrayListExtra(event.name());
                    updatePresence(params);
                    break;
            }
        }
    };
    private SwipeDetector swipeDetector;
    /**
     * Scrolls the list to its end whenever rows are inserted. setChatListSizeReduced also calls it
     * directly, with zero counts, just to reuse this scroll.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            int listItems = mChatsAdapter.getItemCount();
            if (listItems > 0) {
                recyclerView.smoothScrollToPosition(listItems);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat);
        initialiseLayoutVariables();
        initialiseNormalVariables();
        getIntentData();
        if (contactData != null) {
            initializeTab();
            initializeListeners();
        }
    }

    /**
     * Binds the views and sets their starting state: the seek bar centred at 50 and unselected so
     * nothing can be sent, the panel collapsed, and the send bar hidden until the editor opens.
     */
    private void initialiseLayoutVariables() {
        iv_chat_act_userImage = (CircleImageView) findViewById(R.id.iv_chat_act_userImg);
        bottomLayout = findViewById(R.id.include_chat_act_bottom);
        recyclerView = (RecyclerView) findViewById(R.id.lv_chat_activity);
        iv_chat_draw_setting = (ImageView) findViewById(R.id.iv_chat_draw_setting);
        iv_chat_compose_clear = (ImageView) findViewById(R.id.iv_chat_compose_clear);
        lv_knock_clicker = (LinearLayout) findViewById(R.id.lv_knock_clicker);
        layout_sliding = (LinearLayout) findViewById(R.id.layout_sliding);
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        rel_send_bar = (RelativeLayout) findViewById(R.id.rel_send_bar);
        rel_tab_show_layout = (RelativeLayout) findViewById(R.id.rl_draw_view);
        rel_parent_list = (RelativeLayout) findViewById(R.id.rel_parent_list);
        iv_like_imageView = (ImageView) findViewById(R.id.like_imageView);
        tv_is_online = (TextView) findViewById(R.id.tv_is_online);
        tvDisplayName = (TextView) findViewById(R.id.tv_chat_act_username);
        iv_chat_act_back = (ImageView) findViewById(R.id.iv_chat_act_back);
        tv_chat_act_back = (TextView) findViewById(R.id.tv_chat_act_back);
        iv_chat_actions = (ImageView) findViewById(R.id.iv_open_dialog);
        iv_like_imageView.setImageResource(R.drawable.ic_like_inactive);
        TextView tv_share = (TextView) findViewById(R.id.tv_share);
        TextView tv_send = (TextView) findViewById(R.id.tv_send);
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        tv_share.setTypeface(typeface, Typeface.BOLD);
        tv_send.setTypeface(typeface, Typeface.BOLD);
        tv_is_online.setTypeface(typeface);
        tvDisplayName.setTypeface(typeface, Typeface.BOLD);
        tv_chat_act_back.setTypeface(typeface);
        mSeekBar = (SeekBar) findViewById(R.id.sb_chat_draw);
        mSeekBar.setProgress(50);
        mSeekBar.setSelected(false);
        // Only the view with this id starts a drag, so touches elsewhere in the panel reach the
        // editor tabs.
        mLayout.setDragView(R.id.view_size_changer);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        rel_send_bar.setVisibility(View.GONE);
        // Tapping the faded area above an open panel collapses it, and the slide listener turns
        // that into a full editor close.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    /**
     * Registers the one-time layout callback, because onGlobalLayout needs the root's measured
     * width to size the editor square.
     */
    private void initialiseNormalVariables() {
        rootView = findViewById(R.id.chat_root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Reads the chat partner from one of two sources: a contacts ACTION_VIEW link, which
     * PhoneUtils maps to a number and a call or chat action, or the extras chatWithId, callWithId,
     * openEditor and a share parcel. An empty id returns with contactData still null, leaving the
     * screen inert. An id with no stored contact finishes the activity.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String chatWithId = null;
        PhoneContactAction contactAction = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri contactUri = intent.getData();
            contactAction = PhoneUtils.getMappedNumber(this, contactUri);
        }
        if (contactAction != null) {
            chatWithId = contactAction.getNumber();
            initCallOnStart = contactAction.isCall();
            openEditorOnStart = contactAction.isChat();
            // A contact link always finishes on back, because the user came from outside the app's
            // tab screen.
            closeActivityOnBackPress = true;
        } else {
            chatWithId = intent.getStringExtra("chatWithId");
            initCallOnStart = intent.getBooleanExtra("callWithId", false);
            openEditorOnStart = intent.getBooleanExtra("openEditor", false);
            shareParcel = intent.getParcelableExtra(Intent.ACTION_SEND);
            closeActivityOnBackPress = shareParcel != null;
        }
        if (AppUtils.isEmpty(chatWithId)) {
            return;
        }
        contactData = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), chatWithId);
        if (contactData == null) {
            finish();
            return;
        }
        // A stored draft, marked by composingTs above zero, reopens the editor unless the launch
        // asked for a call.
        if (contactData.realmGet$composingTs() > 0 && !initCallOnStart) {
            openEditorOnStart = true;
        }
        // Built once here, with false for all messages and true for liked ones, and rebuilt in
        // onChange when isWafer changes.
        allMessages = RealmMessageDBHelper.getMessagesBy(getRealm(), contactData, false);
        likedMessages = RealmMessageDBHelper.getMessagesBy(getRealm(), contactData, true);
        chatActionsDialog = new ChatActionsDialog(this, contactData, tvDisplayName);
    }

    /**
     * Creates the six tab views and adds each layout to the shared container. It wires each tab's
     * toggle to a TabClickListener and refills the tab from the contact's stored draft when one
     * exists. setOrderMultilayer later reorders the layouts added here.
     */
    private void initializeTab() {
        if (composingTabViews == null) {
            composingTabViews = new LinkedHashMap<>();
        }
        composingTabViews.clear();
        composingTabViews.put(EditorTabType.TAB_SKETCH, new SketchTabView(this));
        composingTabViews.put(EditorTabType.TAB_TEXT, new TextTabView(this));
        composingTabViews.put(EditorTabType.TAB_PHOTO, new PhotoTabView(this));
        composingTabViews.put(EditorTabType.TAB_AUDIO, new AudioTabView(this));
        composingTabViews.put(EditorTabType.TAB_VIDEO, new VideoTabView(this));
        composingTabViews.put(EditorTabType.TAB_STICKER, new StickerTabView(this));
        for (ComposingTabView composingTabView : composingTabViews.values()) {
            rel_tab_show_layout.addView(composingTabView.getViewLayout());
            TabClickListener tabClickListener = new TabClickListener(composingTabView.getViewType());
            composingTabView.getTabToggleViewLayout().setOnClickListener(tabClickListener);
            if (contactData.realmGet$recentChat() != null) {
                composingTabView.restoreInstanceState(contactData.realmGet$recentChat());
            }
        }
    }

    private void initializeListeners() {
        setOnPanelSlideListener();
        setUpSendSeekBar();
        iv_chat_act_back.setOnClickListener(this);
        tv_chat_act_back.setOnClickListener(this);
        tvDisplayName.setOnClickListener(this);
        iv_chat_act_userImage.setOnClickListener(this);
        iv_like_imageView.setOnClickListener(this);
        lv_knock_clicker.setOnClickListener(this);
        iv_chat_actions.setOnClickListener(this);
        tv_is_online.setOnClickListener(this);
        iv_chat_compose_clear.setOnClickListener(this);
        iv_chat_draw_setting.setOnClickListener(this);
        recyclerView.setOnTouchListener(this);
    }

    /**
     * Shows the name and avatar and decides which controls appear. Admin chats get neither the
     * like filter nor the composer. Non-wafer contacts lose the like filter and the avatar.
     * One-to-one chats show the like filter. Groups the user has left lose the composer and the
     * filter, and active groups show both. It ends by refreshing the status line.
     */
    private void setProfile() {
        tvDisplayName.setText(contactData.realmGet$displayName());
        iv_chat_act_userImage.setVisibility(View.VISIBLE);
        if (contactData.isAdmin()) {
            iv_chat_act_userImage.setBorderColor(Color.WHITE);
            iv_like_imageView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else if (contactData.isNonWafer()) {
            iv_like_imageView.setVisibility(View.GONE);
            iv_chat_act_userImage.setVisibility(View.GONE);
        } else if (!contactData.isGroup()) {
            iv_like_imageView.setVisibility(View.VISIBLE);
        } else if (contactData.hasLeftGroup()) {
            bottomLayout.setVisibility(View.GONE);
            iv_like_imageView.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            iv_like_imageView.setVisibility(View.VISIBLE);
        }
        setPresence();
        MainApplication.getFileHandler().displayProfilePic(contactData, iv_chat_act_userImage);
    }

    /**
     * Fills the status line by checking admin, network, socket and authentication in that order,
     * so the first failing check decides the text. Only one-to-one wafer chats subscribe to
     * presence. Their reply handler writes text only on failure: a connection error blanks the
     * line and an unsuccessful reply shows Offline. Groups show a participant count.
     */
    private void setPresence() {
        if (contactData.isAdmin()) {
            tv_is_online.setVisibility(View.INVISIBLE);
            return;
        }
        tv_is_online.setVisibility(View.VISIBLE);
        if (!AppUtils.isConnectingToInternet()) {
            tv_is_online.setText(getString(R.string.searching_for_network));
            return;
        }
        WSManager connection = MainApplication.getConnection();
        if (!connection.isSocketValid()) {
            tv_is_online.setText(getString(R.string.searching_for_network));
            return;
        }
        if (!connection.isAuthenticated()) {
            tv_is_online.setText(R.string.connecting);
        } else if (contactData.isNonWafer()) {
            tv_is_online.setText("Offline");
        } else if (!contactData.isGroup()) {
            connection.setPresenceSubscription(contactData.realmGet$waferId(), true, new OnWSResponseListener() {
                @Override
                public void onWSResponse(WSPacket wsPacket) {
                    if (wsPacket.isConnectionError()) {
                        tv_is_online.setText("");
                    } else if (!wsPacket.isSuccess()) {
                        tv_is_online.setText("Offline");
                    }
                }
            });
        } else {
            updateGroupPresence();
        }
    }

    /**
     * A null or empty list re-runs the whole status check. Otherwise the first entry is a contact
     * id and the second its status, and the status is shown only in a one-to-one chat with that
     * id.
     */
    private void updatePresence(ArrayList<String> params) {
        if (params == null || params.isEmpty()) {
            setPresence();
            return;
        }
        if (!contactData.isGroup() && params.get(0).equals(chatWithId())) {
            lastPresenceStatus = params.get(1);
            tv_is_online.setText(lastPresenceStatus);
        }
    }

    /**
     * A typing event means the contact is online, so the saved status becomes the online string.
     * The line shows the creating text while isComposing is true and the online text after it
     * stops.
     */
    private void updateTyping(Composing composing) {
        if (composing.chatWithId().equals(chatWithId())) {
            lastPresenceStatus = getString(R.string.xml_online);
            String status = composing.isComposing ? getString(R.string.is_creating) : lastPresenceStatus;
            tv_is_online.setText(status);
        }
    }

    /**
     * While a known member types, the line shows that member's display name followed by the
     * creating text. A stop event, or a sender not found among the members, falls back to the
     * participant count.
     */
    private void updateGroupTyping(Composing composing) {
        if (composing.chatWithId().equals(chatWithId())) {
            if (composing.isComposing) {
                Contact groupMember = RealmGroupChatHelper.getGroupMember(contactData, composing.user);
                if (groupMember == null) {
                    updateGroupPresence();
                } else {
                    String displayName = RealmContactDBHelper.getDisplayName(getRealm(), composing.user);
                    String composingText = String.format(Locale.getDefault(), "%s %s",
                            displayName, getString(R.string.is_creating));
                    tv_is_online.setText(composingText);
                }
            } else {
                updateGroupPresence();
            }
        }
    }

    /**
     * Example: a group with 4 members shows "4" followed by the participants string.
     */
    private void updateGroupPresence() {
        int count = contactData.realmGet$members().size();
        String tParticipants = String.format(Locale.getDefault(), "%s %s",
                count, getString(R.string.participants));
        tv_is_online.setText(tParticipants);
    }

    /**
     * From HIDDEN or COLLAPSED it expands the panel and tells the peer the user is composing; the
     * slide listener then calls onPanelOpened. When the panel is already open only the tab switch
     * is needed, so onPanelOpened runs directly.
     */
    private void openPanelView() {
        SlidingUpPanelLayout.PanelState panelState = mLayout.getPanelState();
        switch (panelState) {
            case HIDDEN:
            case COLLAPSED:
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                sendComposingState(true);
                break;
            default:
                onPanelOpened();
        }
    }

    /**
     * The runnable is stored first so it runs only after the close has finished. With no tab shown
     * the panel is not open and no state change will follow, so onPanelClosed runs at once.
     * Otherwise collapsing the panel reaches onPanelClosed through the slide listener.
     */
    public void closeEditor(Runnable runnable) {
        onPanelClosedOneTimeRunnable = runnable;
        AppUtils.hideKeyboard(getWindow());
        rel_send_bar.setVisibility(View.GONE);
        if (viewState.isHidden()) {
            onPanelClosed();
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Expects viewState to hold a tab key, because HIDDEN has no entry in the map. It collapses
     * every other tab before selecting the chosen one, then recentres the seek bar and enables it
     * only if some layer has data. Finally it restacks the layers for that tab and hides the
     * actions dialog.
     */
    private void onPanelOpened() {
        for (ComposingTabView composingTabView : composingTabViews.values()) {
            if (composingTabView.getTabType() != viewState) {
                composingTabView.onTabCollapsed();
            }
        }
        composingTabViews.get(viewState).onTabSelected();
        rel_send_bar.setVisibility(View.VISIBLE);
        mSeekBar.setProgress(50);
        setAllowSeekBarToSend();
        setOrderMultilayer(viewState);
        chatActionsDialog.show(false);
    }

    /**
     * The runnable is cleared after it runs, so a later close does not repeat it.
     */
    private void onPanelClosed() {
        AppUtils.hideKeyboard(getWindow());
        rel_send_bar.setVisibility(View.GONE);
        if (onPanelClosedOneTimeRunnable != null) {
            onPanelClosedOneTimeRunnable.run();
        }
        onPanelClosedOneTimeRunnable = null;
    }

    private void setOnPanelSlideListener() {
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            // Fraction of the panel's travel from which the send bar and the tab layers are shown.
            private final static float ANCHOR = 0.7f;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                int visibility = View.GONE;
                if (slideOffset >= ANCHOR) {
                    visibility = View.VISIBLE;
                }
                rel_send_bar.setVisibility(visibility);
                rel_tab_show_layout.setVisibility(visibility);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // Changes that repeat the current state, or that come out of COLLAPSED, are
                // ignored; only changes arriving from another state reach the switch.
                if (newState == previousState || previousState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    return;
                }
                switch (newState) {
                    case HIDDEN:
                    // Closing restores the full list height, runs the one-shot runnable, marks no
                    // tab as shown, collapses every tab and sends composing false, in that order.
                    case COLLAPSED:
                        setChatListSizeReduced(false);
                        onPanelClosed();
                        viewState = EditorTabType.HIDDEN;
                        for (ComposingTabView composingTabView : composingTabViews.values()) {
                            composingTabView.onTabCollapsed();
                        }
                        sendComposingState(false);
                        break;
                    case EXPANDED:
                    case ANCHORED:
                        // Opening shrinks the list to the space above the panel before the chosen
                        // tab is selected.
                        setChatListSizeReduced(true);
                        onPanelOpened();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Example: with a 1920-pixel panel layout and a 1080-pixel editor, the list gets 840 pixels
     * and scrolls to its end. Passing false restores MATCH_PARENT without scrolling.
     */
    public void setChatListSizeReduced(boolean isReduced) {
        int totalHeight = mLayout.getHeight();
        if (isReduced) {
            rel_parent_list.getLayoutParams().height = totalHeight - layout_sliding.getHeight();
        } else {
            rel_parent_list.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        rel_parent_list.requestLayout();
        if (isReduced) {
            adapterDataObserver.onItemRangeInserted(0, 0);
        }
    }

    /**
     * The seek bar is selected and enabled only while some tab holds data, and onStopTrackingTouch
     * checks that selection before sending. Without data the bar is also recentred.
     */
    public void setAllowSeekBarToSend() {
        boolean hasData = !getViewsContainingData().isEmpty();
        mSeekBar.setSelected(hasData);
        mSeekBar.setEnabled(hasData);
        if (!hasData) {
            mSeekBar.setProgress(50);
        }
    }

    /**
     * The release position decides the action. The bar snaps back to 50 first. A release below 30
     * sends with isWafer false, which opens the share dialog, and a release above 70 sends with
     * isWafer true, which saves into the chat. Example: releasing at 80 saves, at 20 shares, and
     * at 45 does nothing.
     */
    private void setUpSendSeekBar() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int seekBarProgress = seekBar.getProgress();
                ChatActivity.this.mSeekBar.setProgress(50);
                if (seekBar.isSelected() && (seekBarProgress < 30 || seekBarProgress > 70)) {
                    final boolean isWafer = (seekBarProgress > 70);
                    ChatActivity.this.createMessage(isWafer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ChatActivity.this.setAllowSeekBarToSend();
            }

            // Programmatic changes, such as the snap back to 50, recompute whether sending is
            // allowed.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (!fromUser) {
                    ChatActivity.this.setAllowSeekBarToSend();
                }
            }
        });
    }

    /**
     * Clears every layer after a send or a clear-all. It restacks the container for the current
     * state, disables the seek bar, and reselects the open tab so the editor stays usable.
     */
    private void removeDrawView() {
        resetComposingTabView();
        setOrderMultilayer(viewState);
        setAllowSeekBarToSend();
        if (!viewState.isHidden()) {
            composingTabViews.get(viewState).onTabSelected();
        }
    }

    /**
     * The audio and video tabs are unlocked first, because buildUponMessage locks them when a
     * message is reused.
     */
    private void resetComposingTabView() {
        rel_tab_show_layout.setBackgroundColor(COLOR.TRANSPARENT.get());
        composingTabViews.get(EditorTabType.TAB_VIDEO).toggleLockTab(false);
        composingTabViews.get(EditorTabType.TAB_AUDIO).toggleLockTab(false);
        for (ComposingTabView composingTabView : composingTabViews.values()) {
            composingTabView.resetState(false);
        }
    }

    /**
     * Removes every tab layout, then adds back only those named by the given tab's view order, in
     * that order, so later ones draw on top. For HIDDEN, or any type missing from the map, the
     * container is left empty.
     */
    public void setOrderMultilayer(EditorTabType viewState) {
        ComposingTabView composingTab;
        ComposingTabView composingTabView;
        for (ComposingTabView baseView : composingTabViews.values()) {
            rel_tab_show_layout.removeView(baseView.getViewLayout());
        }
        if ((composingTab = composingTabViews.get(viewState)) != null) {
            Set<EditorTabType> viewsOrder = composingTab.getViewOrder();
            for (EditorTabType viewType : viewsOrder) {
                composingTabView = composingTabViews.get(viewType);
                rel_tab_show_layout.addView(composingTabView.getViewLayout());
            }
        }
    }

    /**
     * Must run inside a Realm transaction; onStop calls it through executeTransaction. It gathers
     * each filled tab's state into an unmanaged RecentChat. If something was gathered, it copies
     * that into the contact's managed draft and sets composingTs to now. If nothing was gathered,
     * it clears the draft and zeroes composingTs.
     */
    private void storeComposingData(Realm realm) {
        RecentChat recentChatData = new RecentChat();
        ArrayList<ComposingTabView> viewsWithData = getViewsContainingData();
        for (ComposingTabView tabView : viewsWithData) {
            tabView.storeInstanceState(recentChatData);
        }
        // Groups always get a draft record, which the group branch below relies on when it clears
        // the last message.
        if (contactData.realmGet$recentChat() == null && contactData.isGroup()) {
            contactData.realmSet$recentChat(realm.createObject(RecentChat.class));
        }
        if (recentChatData.isCacheEmpty()) {
            contactData.realmSet$composingTs(0);
            if (contactData.realmGet$recentChat() != null) {
                contactData.realmGet$recentChat().clearCache();
            }
        } else {
            contactData.realmSet$composingTs(System.currentTimeMillis());
            if (contactData.realmGet$recentChat() == null) {
                contactData.realmSet$recentChat(realm.createObject(RecentChat.class));
            }
            contactData.realmGet$recentChat().copyData(recentChatData);
        }
        // When there is no message to display, a group keeps its record but loses the last
        // message, while a one-to-one chat has its record deleted and unlinked.
        if (contactData.getDisplayMsg().isEmpty()) {
            if (contactData.isGroup()) {
                contactData.realmGet$recentChat().clearLastMsg();
            } else if (contactData.realmGet$recentChat() != null) {
                contactData.realmGet$recentChat().deleteFromRealm();
                contactData.realmSet$recentChat(null);
            }
        }
    }

    /**
     * Keeps the map's order: with sketch and audio filled, the list is sketch then audio.
     */
    public ArrayList<ComposingTabView> getViewsContainingData() {
        ArrayList<ComposingTabView> viewsWithData = new ArrayList<>();
        for (ComposingTabView composingTabView : composingTabViews.values()) {
            if (composingTabView.containsData()) {
                viewsWithData.add(composingTabView);
            }
        }
        return viewsWithData;
    }

    @Override
    public void quickSendText() {
        createMessage(true);
    }

    /**
     * Every tab, with or without data, gets the chosen send mode so it can prepare its content.
     */
    private void preProcessMessage(boolean isWafer) {
        for (ComposingTabView composingTabView : composingTabViews.values()) {
            composingTabView.onPreSending(isWafer);
        }
    }

    /**
     * Does nothing without internet or without data. When the text tab needs processing, the
     * completion listener is installed before preProcessMessage starts that work, so the finish
     * cannot be missed. Completion is posted to the main thread, where createMessageDelayed runs.
     * Otherwise processing and message creation happen in one pass.
     */
    private void createMessage(final boolean isWafer) {
        if (!AppUtils.isConnectingToInternet()) {
            return;
        }
        final ArrayList<ComposingTabView> viewsWithData = getViewsContainingData();
        if (viewsWithData.isEmpty()) {
            return;
        }
        TextTabView textTabView = (TextTabView) composingTabViews.get(EditorTabType.TAB_TEXT);
        if (textTabView.needsProcessing(viewsWithData)) {
            textTabView.setOnProcessingListener(new TextProcessingListener() {
                @Override
                public void onTextProcessingComplete() {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createMessageDelayed(isWafer);
                        }
                    });
                }
            });
            preProcessMessage(isWafer);
        } else {
            preProcessMessage(isWafer);
            createMessageDelayed(isWafer);
        }
    }

    /**
     * Reads the filled layers again, since preprocessing ran in between. A share closes the editor
     * first but keeps its content, while a save keeps the editor open and clears it afterwards.
     */
    private void createMessageDelayed(final boolean isWafer) {
        final ArrayList<ComposingTabView> viewsWithData = getViewsContainingData();
        StickerTabView stickerTabView = (StickerTabView) composingTabViews.get(EditorTabType.TAB_STICKER);
        final boolean isStickerAsImage = stickerTabView.isStickerAsPhoto();
        if (!isWafer) {
            closeEditor(null);
        }
        final FileHandler fileCache = MainApplication.getFileHandler();
        // The string form of Boolean.FALSE fills every message field that has no content.
        String emptyData = Boolean.FALSE.toString();
        //Single Data
        if (viewsWithData.size() == 1 && !isStickerAsImage) {
            // One layer is sent in its own field, unless it is a sticker meant to be flattened
            // into an image. Text goes as text. Sketch and photo go as their file key, after the
            // container is rendered into that file. Sticker, audio and video go as their data.
            // Example: with only audio filled, the message has just the audio field set.
            ComposingTabView tabView = viewsWithData.get(0);
            String data = tabView.getData();
            EditorTabType tabType = tabView.getTabType();
            switch (tabType) {
                case TAB_TEXT:
                    onCreatedMessage(isWafer, data, emptyData, emptyData, emptyData, emptyData, emptyData);
                    //reset text to send
                    if (isWafer) {
                        // Only the text tab is cleared, and the return below skips the full reset.
                        tabView.resetState(false);
                    }
                    return;
                case TAB_SKETCH:
                case TAB_PHOTO:
                    // The whole container is rendered into the tab's file, so the saved image
                    // matches what is on screen, overlays included.
                    File compositeFile = fileCache.getLocalFile(tabView.getViewDirectory(), data);
                    BitmapUtils.saveBitMapFromView(this, rel_tab_show_layout, compositeFile);
                    if (tabType.isSketch()) {
                        onCreatedMessage(isWafer, emptyData, data, emptyData, emptyData, emptyData, emptyData);
                    } else {
                        onCreatedMessage(isWafer, emptyData, emptyData, emptyData, data, emptyData, emptyData);
                    }
                    break;
                case TAB_STICKER:
                    onCreatedMessage(isWafer, emptyData, emptyData, data, emptyData, emptyData, emptyData);
                    break;
                case TAB_AUDIO:
                    onCreatedMessage(isWafer, emptyData, emptyData, emptyData, emptyData, data, emptyData);
                    break;
                case TAB_VIDEO:
                    onCreatedMessage(isWafer, emptyData, emptyData, emptyData, emptyData, emptyData, data);
                    break;
            }
            //reset all Data
            if (isWafer) {
                removeDrawView();
            }
        } else {
            // Several layers, or a sticker flattened as an image, become one message. Any text,
            // sketch, photo or sticker layer sets a fresh UUID as the image key, so all visible
            // layers are rendered into one sketch file, while audio and video keep their own
            // fields. Example: text plus audio yields a sketch image and the audio data, with no
            // separate text field.
            String videoData = emptyData, audioData = emptyData, sketchData = emptyData;
            //Multi Data
            for (ComposingTabView tabView : viewsWithData) {
                switch (tabView.getViewType()) {
                    case TAB_TEXT:
                    case TAB_SKETCH:
                    case TAB_PHOTO:
                    case TAB_STICKER:
                        sketchData = AppUtils.getUUID4();
                        break;
                    case TAB_AUDIO:
                        audioData = tabView.getData();
                        break;
                    case TAB_VIDEO:
                        videoData = tabView.getData();
                        tabView.onPreSending(isWafer);
                        break;
                }
            }
            //Store a local copy of view
            if (!sketchData.equals(emptyData)) {
                // Rendered before removeDrawView below clears the layers.
                File compositeFile = fileCache.getLocalFile(Directory.sketch, sketchData);
                BitmapUtils.saveBitMapFromView(this, rel_tab_show_layout, compositeFile);
            }
            //reset all Data
            if (isWafer) {
                removeDrawView();
            }
            // The data strings were captured above, so sending after the reset still carries the
            // content.
            onCreatedMessage(isWafer, emptyData, sketchData, emptyData, emptyData, audioData, videoData);
        }
    }

    /**
     * Builds the message for the contact. In groups it also records the sender, the group id and
     * the expected receipts as members minus one; for example, 5 members give 4. isWafer decides
     * between storing the message in the chat and opening the share dialog.
     */
    private void onCreatedMessage(boolean isWafer, String textData, String sketchData, String sticker,
                                  String photoData, String audioData, String videoData) {
        Message message = MessageBuilder.create(contactData.chatWithId(), textData, sketchData, sticker,
                photoData, audioData, videoData);
        if (isGroup()) {
            message.realmSet$user(MainApplication.getMyUserId());
            message.realmSet$groupId(contactData.realmGet$waferId());
            message.realmSet$receiptsExpected(contactData.realmGet$members().size() - 1);
        }
        if (isWafer) {
            saveInDB(message);
        } else {
            shareMessage(message);
        }
    }

    /**
     * After the insert, a list of exactly one row means this was the conversation's first message.
     * If the contact already has a resource URL and involves non-wafer users, the editor closes
     * and the message popup opens. onChange shows the same popup when the URL arrives after the
     * first message.
     */
    protected void saveInDB(Message message) {
        RealmMessageDBHelper.insertMessage(getRealm(), message);
        if (mChatsAdapter.getItemCount() == 1 && !AppUtils.isEmpty(contactData.realmGet$resourceUrl())) {
            if (contactData.isNonWafer() || contactData.hasNonWaferMembers()) {
                closeEditor(new Runnable() {
                    @Override
                    public void run() {
                        chatActionsDialog.nonWaferMessagePopUp(false);
                    }
                });
            }
        }
    }

    /**
     * A new dialog is made for each share, and the field keeps it so onActivityResult can forward
     * results to it.
     */
    private void shareMessage(Message message) {
        shareMessageDialog = new ShareMessageDialog(this);
        shareMessageDialog.setMessage(message);
        shareMessageDialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            topBackPressed(true);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * With toggleLayoutCheck true, an open editor is only collapsed. With false, as from the
     * toolbar back button, it collapses and then falls through to leaving. Leaving relaunches
     * TabActivity with CLEAR_TOP unless the screen came from a contact link or a share, and then
     * finishes.
     */
    private void topBackPressed(boolean toggleLayoutCheck) {
        SlidingUpPanelLayout.PanelState panelState = mLayout.getPanelState();
        switch (panelState) {
            case EXPANDED:
            case ANCHORED:
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                if (toggleLayoutCheck) {
                    return;
                }
            // Reached directly for other panel states, or by falling through from EXPANDED and
            // ANCHORED.
            default:
                if (!closeActivityOnBackPress) {
                    Intent intent = new Intent(this, TabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
        }
    }

    @Override
    public void onGlobalLayout() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rel_tab_show_layout.getLayoutParams().width = rootView.getWidth();
        rel_tab_show_layout.getLayoutParams().height = rootView.getWidth();
        rel_tab_show_layout.setGravity(Gravity.CENTER);
        rel_tab_show_layout.requestLayout();
        onEditorSettingVisible(false);
        if (shareParcel != null || openEditorOnStart) {
            rel_tab_show_layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shareParcel != null) {
                        buildUponMessage(shareParcel);
                    } else {
                        openSketchEditor();
                    }
                    shareParcel = null;
                }
            }, 200);
            openEditorOnStart = false;
        }
    }

    @Override
    public void onChange(@NonNull Contact contact, ObjectChangeSet changeSet) {
        if (changeSet.isFieldChanged("lastEventTs")) {
            return;
        }
        if (changeSet.isFieldChanged("isWafer")) {
            fetchNonWaferChatUrl();
            allMessages = RealmMessageDBHelper.getMessagesBy(getRealm(), contact, false);
            likedMessages = RealmMessageDBHelper.getMessagesBy(getRealm(), contact, true);
            updateListView();
        }
        if (changeSet.isFieldChanged("members")) {
            fetchNonWaferChatUrl();
        }
        setProfile();
        // Pairs with saveInDB: whichever comes second, the first message or the URL, opens the
        // non-wafer popup.
        if (changeSet.isFieldChanged("resourceUrl") && !AppUtils.isEmpty(contact.realmGet$resourceUrl())) {
            if (mChatsAdapter.getItemCount() == 1 && (contact.isNonWafer() || contact.hasNonWaferMembers())) {
                closeEditor(new Runnable() {
                    @Override
                    public void run() {
                        chatActionsDialog.nonWaferMessagePopUp(false);
                    }
                });
            }
        }
    }

    /**
     * The call popup waits until the editor has closed.
     */
    private void shareCallUrl(final String httpResourcePath) {
        closeEditor(new Runnable() {
            @Override
            public void run() {
                chatActionsDialog.nonWaferCallPopUp(httpResourcePath);
            }
        });
    }

    /**
     * Clears initCallOnStart first, so a later onStart does not request again. Without an
     * authenticated connection nothing happens; a reply with a non-empty path is shown through
     * shareCallUrl.
     */
    public void fetchNonWaferCallUrl() {
        initCallOnStart = false;
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection == null) {
            return;
        }
        connection.nonWaferCallUrl(contactData.realmGet$number(), new OnWSResponseListener() {
            @Override
            public void onWSResponse(WSPacket wsPacket) {
                String httpResourcePath = ((WSNonWaferCallUrl) wsPacket).getHttpResourcePath();
                if (AppUtils.isNonEmpty(httpResourcePath)) {
                    shareCallUrl(httpResourcePath);
                }
            }
        });
    }

    /**
     * Requested only when the contact has no URL yet and is non-wafer or has non-wafer members. No
     * reply listener is passed, so this class sees the URL only through onChange when resourceUrl
     * changes.
     */
    private void fetchNonWaferChatUrl() {
        if (AppUtils.isNonEmpty(contactData.realmGet$resourceUrl())) {
            return;
        }
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection == null) {
            return;
        }
        if (contactData.isNonWafer() || contactData.hasNonWaferMembers()) {
            connection.nonWaferMessageUrl(contactData.realmGet$waferId(), contactData.realmGet$number(), null);
        }
    }

    /**
     * Keeps the like icon unclickable while the data is swapped. The adapter is created on the
     * first call and again after each onStop, which sets it to null; other calls only swap its
     * data.
     */
    private void updateListView() {
        iv_like_imageView.setClickable(false);
        final RealmResults<Message> messages;
        if (showOnlyMessagesWithLikes) {
            messages = likedMessages;
            iv_like_imageView.setImageResource(R.drawable.ic_like);
        } else {
            messages = allMessages;
            iv_like_imageView.setImageResource(R.drawable.ic_like_inactive);
        }
        if (mChatsAdapter == null) {
            mChatsAdapter = new ChatAdapter(this, messages, contactData);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(mChatsAdapter);
            // The swipe detector is bound to this adapter, and onTouch forwards list touches to
            // it.
            swipeDetector = new SwipeDetector(recyclerView, mChatsAdapter);
        } else {
            mChatsAdapter.updateData(messages);
        }
        iv_like_imageView.setClickable(true);
    }

    private void startCallActivity() {
        // Both are cleared so that returning from the call does not start it again.
        initCallOnResumeTs = 0;
        initCallOnStart = false;
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("callWithId", chatWithId());
        // If a CallActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of adding another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (contactData == null) {
            return;
        }
        if (initCallOnStart && contactData.isNonWafer()) {
            fetchNonWaferCallUrl();
        } else if (initCallOnStart) {
            startCallActivity();
            return;
        } else if (initCallOnResumeTs > 0) {
            // Example: a request 30 seconds old gives 30000, below 120000, so the call starts; one
            // 3 minutes old gives 180000 and the chat opens normally.
            long diffTs = System.currentTimeMillis() - initCallOnResumeTs;
            // a call requested within the last two minutes is started on return
            if (120000L > diffTs) {
                startCallActivity();
                return;
            }
        }
        fetchNonWaferChatUrl();
        updateListView();
        recyclerView.smoothScrollToPosition(mChatsAdapter.getItemCount());
        // The observer and the change listener are added here and removed in onStop, so they exist
        // only while the screen is started.
        mChatsAdapter.registerAdapterDataObserver(adapterDataObserver);
        contactData.addChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same guard as onPause, so the receiver is registered and unregistered in pairs.
        if (mChatsAdapter == null || contactData == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.CHAT_EVENT_TYPING.name());
        intentFilter.addAction(AppBroadCastEvent.CHAT_EVENT_GROUP_TYPING.name());
        intentFilter.addAction(AppBroadCastEvent.PRESENCE_UPDATE.name());
        registerReceiver(mBroadCastReceiver, intentFilter);
        // Marks this chat as the current one until onPause clears it.
        MainApplication.setCurrentChatWith(chatWithId());
        setProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mChatsAdapter == null || contactData == null) {
            return;
        }
        // Stops playback and broadcast handling, closes an open text tab by clicking its toggle,
        // and tells the peer composing has stopped.
        AudioPlayer audioPlayer = mChatsAdapter.getAudioPlayer();
        if (audioPlayer != null) {
            audioPlayer.stopAllTask();
        }
        unregisterReceiver(mBroadCastReceiver);
        if (viewState == EditorTabType.TAB_TEXT) {
            composingTabViews.get(viewState).getTabToggleViewLayout().callOnClick();
        }
        MainApplication.setCurrentChatWith(null);
        sendComposingState(false);
        chatActionsDialog.show(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop Called");
        if (mChatsAdapter == null || contactData == null) {
            return;
        }
        // The draft is saved on every stop; only when finishing are the tabs then cleared and the
        // editor closed.
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                storeComposingData(realm);
            }
        });
        if (isFinishing()) {
            for (ComposingTabView view : composingTabViews.values()) {
                view.resetState(false);
            }
            if (!viewState.isHidden()) {
                closeEditor(null);
            }
        }
        setAllowSeekBarToSend();
        contactData.removeChangeListener(this);
        mChatsAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        // The adapter is detached, emptied and dropped, so the next onStart builds a fresh one.
        recyclerView.setAdapter(null);
        mChatsAdapter.updateData(null);
        mChatsAdapter = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share dialog sees every result, before the OK and null-data check.
        if (shareMessageDialog != null) {
            shareMessageDialog.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String wafer_path, selected_file_path;
        Uri selected_file_uri;
        switch (requestCode) {
            case SEND_CAMERA_IMAGE:
                // The camera result's URI path is used directly, while gallery results are
                // resolved through FileUtils.getRealPath and ignored when that path is empty.
                composingTabViews.get(EditorTabType.TAB_PHOTO).setMediaFilePath(data.getData().getPath());
                setOrderMultilayer(viewState);
                break;
            case SEND_GALLERY_IMAGE:
                selected_file_uri = data.getData();
                selected_file_path = FileUtils.getRealPath(this, selected_file_uri);
                if (AppUtils.isNonEmpty(selected_file_path)) {
                    composingTabViews.get(EditorTabType.TAB_PHOTO).setMediaFilePath(selected_file_path);
                    setOrderMultilayer(viewState);
                }
                break;
            case REQUEST_CODE_STICKER:
                // The sticker path comes from the "Recent" extra; the layers are restacked even
                // when it is empty.
                wafer_path = data.getStringExtra("Recent");
                if (AppUtils.isNonEmpty(wafer_path)) {
                    composingTabViews.get(EditorTabType.TAB_STICKER).setMediaFilePath(wafer_path);
                }
                setOrderMultilayer(viewState);
                break;
            // Request codes 108 and 109 both put the picked file into the video tab, resolved the
            // same way as gallery images.
            case 108:
            case 109:
                selected_file_uri = data.getData();
                selected_file_path = FileUtils.getRealPath(this, selected_file_uri);
                if (AppUtils.isNonEmpty(selected_file_path)) {
                    composingTabViews.get(EditorTabType.TAB_VIDEO).setMediaFilePath(selected_file_path);
                    setOrderMultilayer(viewState);
                }
                break;
        }
    }

    /**
     * Skipped for non-wafer contacts and for groups the user has left; without an authenticated
     * connection nothing is sent.
     */
    private void sendComposingState(boolean isComposing) {
        if (contactData.isNonWafer() || contactData.hasLeftGroup()) {
            return;
        }
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection != null) {
            connection.sendUserComposing(contactData.realmGet$waferId(), contactData.isGroup(), isComposing);
        }
    }

    /**
     * Clicking the open tab's toggle again makes TabClickListener treat it as a second tap and
     * close the editor; the text tab also has its keyboard hidden.
     */
    public void onMultiLayerDialogDisplayed() {
        if (viewState != EditorTabType.HIDDEN) {
            ComposingTabView viewTab = composingTabViews.get(viewState);
            viewTab.getTabToggleViewLayout().callOnClick();
            if (viewTab instanceof TextTabView) {
                ((TextTabView) viewTab).forcefullyHideKeyBoard();
            }
        }
    }

    /**
     * The condition holds whenever the sketch tab is not shown, and the click goes through the
     * view with id rl_inn_sketch.
     */
    public void openSketchEditor() {
        if (viewState == EditorTabType.HIDDEN || viewState != EditorTabType.TAB_SKETCH) {
            findViewById(R.id.rl_inn_sketch).callOnClick();
        }
    }

    /**
     * Clears every tab and opens the sketch editor at once. 300 ms later it loads the shared
     * content into the first matching tab, checked as text, image, video, then audio.
     */
    public void buildUponMessage(final ShareMessageParcel parcel) {
        for (ComposingTabView view : composingTabViews.values()) {
            view.resetState(false);
        }
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (parcel.isText()) {
                    TextTabView textTab = (TextTabView) composingTabViews.get(EditorTabType.TAB_TEXT);
                    textTab.setTextData(parcel.getContent());
                } else if (parcel.isImage()) {
                    composingTabViews.get(EditorTabType.TAB_PHOTO).setMediaFilePath(parcel.getContent());
                } else if (parcel.isVideo()) {
                    composingTabViews.get(EditorTabType.TAB_VIDEO).setMediaFilePath(parcel.getContent());
                } else if (parcel.isAudio()) {
                    composingTabViews.get(EditorTabType.TAB_AUDIO).setMediaFilePath(parcel.getContent());
                }
            }
        }, 300);
        openSketchEditor();
    }

    /**
     * Reuses a message. After clearing the tabs and opening the editor, it waits 300 ms, then
     * loads video and audio and locks those tabs. It sets the photo background from the bitmap if
     * one is given, else from the sticker, else from the photo or sketch file.
     */
    public void buildUponMessage(final Message message, final Bitmap bitmap) {
        for (ComposingTabView view : composingTabViews.values()) {
            view.resetState(false);
        }
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (message.hasVideo()) {
                    Uri uri = Uri.fromFile(message.getVideoFile());
                    VideoTabView videoTabView = (VideoTabView) composingTabViews.get(EditorTabType.TAB_VIDEO);
                    // Locked tabs are unlocked again by resetComposingTabView.
                    videoTabView.toggleLockTab(true);
                    videoTabView.setMediaFilePath(uri.getPath());
                }
                if (message.hasAudio()) {
                    Uri uri = Uri.fromFile(message.getAudioFile());
                    AudioTabView audioTabView = (AudioTabView) composingTabViews.get(EditorTabType.TAB_AUDIO);
                    audioTabView.toggleLockTab(true);
                    audioTabView.setMediaFilePath(uri.getPath());
                }
                PhotoTabView photoTabView = (PhotoTabView) composingTabViews.get(EditorTabType.TAB_PHOTO);
                if (bitmap != null) {
                    photoTabView.setBackGround(bitmap);
                } else if (message.hasSticker()) {
                    photoTabView.setBackGroundSticker(message.realmGet$msgSticker());
                } else if (message.hasPhoto() || message.hasSketch()) {
                    FileHandler fileHandler = MainApplication.getFileHandler();
                    String filePath = fileHandler.getLocalPath(message.getImageDir(), message.getImageFileKey());
                    photoTabView.setBackGround(filePath);
                }
            }
        }, 300);
        openSketchEditor();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_chat_draw_setting:
                // With no tab shown the lookup returns null and the tap does nothing.
                ComposingTabView tabView = composingTabViews.get(viewState);
                if (tabView != null) {
                    tabView.onExtraOptionClicked();
                }
                break;
            case R.id.iv_chat_compose_clear:
                clearComposingMessage();
                break;
            case R.id.iv_chat_act_back:
                topBackPressed(false);
                break;
            case R.id.tv_chat_act_username:
            case R.id.tv_is_online:
            case R.id.iv_open_dialog:
            case R.id.lv_knock_clicker:
                // Groups the user has left and admin chats ignore these taps; otherwise the
                // actions dialog toggles once the editor has closed.
                if (isGroup() && contactData.hasLeftGroup()) {
                    break;
                } else if (contactData.isAdmin()) {
                    break;
                }
                closeEditor(new Runnable() {
                    @Override
                    public void run() {
                        chatActionsDialog.toggleShow();
                    }
                });
                break;
            case R.id.iv_chat_act_userImg:
                if (contactData.isAdmin()) {
                    break;
                }
                Intent intent;
                // Only one-to-one and group contacts have a profile screen; any other type returns
                // without starting anything.
                switch (contactData.getContactType()) {
                    case ONE_TO_ONE:
                        intent = new Intent(this, ProfileActivity.class);
                        intent.putExtra("chatWithId", chatWithId());
                        break;
                    case GROUP:
                        intent = new Intent(this, GroupProfileActivity.class);
                        intent.putExtra("group", contactData.realmGet$waferId());
                        break;
                    default:
                        return;
                }
                intent.putExtra("screen", CallingActivityType.CHAT);
                startActivity(intent);
                break;
            case R.id.like_imageView:
                // Toggles the liked-only filter and swaps the list source without querying again.
                showOnlyMessagesWithLikes = !showOnlyMessagesWithLikes;
                updateListView();
                break;
        }
    }

    @Override
    public void onEditorSettingVisible(boolean isFullSlider) {
        int height;
        if (isFullSlider) {
            height = mLayout.getHeight();
        } else {
            height = mLayout.getWidth();
        }
        layout_sliding.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout_sliding.getLayoutParams().height = height;
        layout_sliding.requestLayout();
        iv_chat_compose_clear.setVisibility(isFullSlider ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the send bar, then does nothing if no layer holds data or no tab is shown. If the
     * shown tab is the only layer with data, it is cleared directly. Otherwise a dialog offers two
     * choices: clearing this layer, offered only when it has data, and clearing all layers.
     * Example: with text and sketch filled and text shown, both choices appear.
     */
    private void clearComposingMessage() {
        rel_send_bar.setVisibility(View.VISIBLE);
        int dataLayers = getViewsContainingData().size();
        if (dataLayers == 0) {
            return;
        }
        final ComposingTabView composingTabView = composingTabViews.get(viewState);
        if (composingTabView == null) {
            return;
        }
        if (composingTabView.containsData() && dataLayers == 1) {
            composingTabView.resetState(true);
            clearCurrentLayerData();
            setAllowSeekBarToSend();
            return;
        } else if (composingTabView instanceof TextTabView) {
            ((TextTabView) composingTabView).forcefullyHideKeyBoard();
        }
        final ClearComposingMessageDialog dialog = new ClearComposingMessageDialog(this);
        if (composingTabView.containsData()) {
            dialog.setClearSingleLayerListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    composingTabView.resetState(true);
                    clearCurrentLayerData();
                    setOrderMultilayer(viewState);
                    setAllowSeekBarToSend();
                }
            });
        }
        if (dataLayers >= 1) {
            dialog.setClearAllLayersListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDrawView();
                    clearAllLayersData();
                }
            });
        }
        dialog.show();
    }

    /**
     * Removes the current tab's part of the stored draft. When the draft is then empty,
     * composingTs returns to zero so the editor no longer reopens on start.
     */
    private void clearCurrentLayerData() {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                if (contactData.realmGet$recentChat() != null) {
                    viewState.clearData(contactData.realmGet$recentChat());
                    if (contactData.realmGet$recentChat().isCacheEmpty()) {
                        contactData.realmSet$composingTs(0);
                    }
                }
            }
        });
    }

    /**
     * Drops the whole stored draft and zeroes composingTs.
     */
    private void clearAllLayersData() {
        executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                contactData.realmSet$composingTs(0);
                if (contactData.realmGet$recentChat() != null) {
                    contactData.realmGet$recentChat().clearCache();
                }
            }
        });
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        switch (permission) {
            case 105:
                CallOptionsDialog.callUserBySim(this, contactData);
                break;
            case 101:
            case 103:
            case 104:
                if (!permissionGranted) {
                    PermissionDialog.requestPermission(this, permission);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    public String chatWithId() {
        return contactData.chatWithId();
    }

    public ImageView getSettingImage() {
        return iv_chat_draw_setting;
    }

    public ImageView getSettingClearImage() {
        return iv_chat_compose_clear;
    }

    public boolean isGroup() {
        return contactData.getContactType() == ContactType.GROUP;
    }

    /**
     * True for non-admin chats that are one-to-one, or groups the user has not left.
     */
    public boolean userActionsAllowed() {
        return !contactData.isAdmin() && (!isGroup() || !(contactData.getGroupAction() == GroupAction.LEFT));
    }

    /**
     * In groups the name is looked up for each user; in one-to-one chats it is always the
     * contact's name.
     */
    public String getDisplayName(String user) {
        return isGroup() ? RealmContactDBHelper.getDisplayName(getRealm(), user) : contactData.realmGet$displayName();
    }

    public AudioPlayer getAudioPlayer() {
        return mChatsAdapter.getAudioPlayer();
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        mChatsAdapter.setAudioPlayer(audioPlayer);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        swipeDetector.dispatchTouchEvent(motionEvent);
        view.onTouchEvent(motionEvent);
        return false;
    }

    /**
     * Toggles one editor tab: a tap on another tab switches to it and opens the panel, and a
     * second tap on the shown tab closes the editor.
     */
    private class TabClickListener implements View.OnClickListener {

        private EditorTabType tabType;

        TabClickListener(EditorTabType tabType) {
            this.tabType = tabType;
        }

        @Override
        public void onClick(final View view) {
            // Disabled while the tap is handled so repeated taps are ignored; every path enables
            // it again, the open path after 300 ms.
            view.setClickable(false);
            switch (tabType) {
                case TAB_PHOTO:
                    // Permission-gated tabs request their permission and stop when it is missing.
                    if (!PermissionManager.checkIfPermissionGranted(ChatActivity.this, 101)) {
                        PermissionManager.cameraPermission(ChatActivity.this, ChatActivity.this);
                        view.setClickable(true);
                        return;
                    }
                    break;
                case TAB_AUDIO:
                    if (!PermissionManager.checkIfPermissionGranted(ChatActivity.this, 103)) {
                        PermissionManager.audioPermission(ChatActivity.this, ChatActivity.this);
                        view.setClickable(true);
                        return;
                    }
                    break;
                case TAB_VIDEO:
                    if (!PermissionManager.checkIfPermissionGranted(ChatActivity.this, 104)) {
                        PermissionManager.videoPermission(ChatActivity.this, ChatActivity.this);
                        view.setClickable(true);
                        return;
                    }
                    break;
            }
            boolean shouldOpenSlider = false;
            // Example: with viewState TAB_TEXT, a tap on sketch collapses the text tab and opens
            // sketch, reaching onPanelOpened directly because the panel is already open. A second
            // sketch tap sets HIDDEN and collapses the panel.
            if (viewState == EditorTabType.HIDDEN || viewState != tabType) {
                shouldOpenSlider = true;
            }
            if (viewState != EditorTabType.HIDDEN) {
                composingTabViews.get(viewState).onTabCollapsed();
            }
            viewState = shouldOpenSlider ? tabType : EditorTabType.HIDDEN;
            if (viewState == EditorTabType.HIDDEN) {
                topBackPressed(true);
                view.setClickable(true);
            } else {
                openPanelView();
                uiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 300);
            }
        }
    }
}
