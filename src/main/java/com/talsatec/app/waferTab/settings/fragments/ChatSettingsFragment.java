/*
 * Chat settings screen: shows live counts of one-to-one chats, group chats and stored messages, a
 * switch for automatic media saving, and an entry that wipes chat history after a yes/no prompt.
 * The three counts come from Realm queries made in onStart. onResume attaches change listeners
 * that rewrite each count as the data changes, and onPause removes them, so the queries must exist
 * before resume. Back navigation, from the header icon or the device key, pops the fragment back
 * stack. Clearing runs in one Realm transaction over the same three result sets that feed the
 * counters.
 */
package com.talsatec.app.waferTab.settings.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.utils.AppOptionsDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ChatSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnKeyListener {

    /**
     * Live query results shared by the counters and by clearAllChats; they stay null until onStart
     * runs.
     */
    private RealmResults<Contact> individualChat;
    private TextView tv_messages_no, tv_group_numbers, tv_chat_stream_value;
    private SwitchCompat switchButton;
    private ImageView backButtonRL;
    private RealmResults<Message> totalChatUser;
    private RealmResults<Contact> groupChats;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_chat, container, false);
        initialiseViewVariables(view);
        setListeners();
        return view;
    }

    /**
     * The root view is made focusable in touch mode and requests focus, so it receives key events
     * and onKey can catch the back key. The switch is set from the saved media preference before
     * setListeners attaches its listener, so restoring it does not write the preference back.
     */
    private void initialiseViewVariables(View view) {
        backButtonRL = (ImageView) view.findViewById(R.id.iv_go_back);
        TextView tv_settings_chat = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        tv_messages_no = (TextView) view.findViewById(R.id.tv_messages_no);
        TextView tv_delete_all_chat = (TextView) view.findViewById(R.id.tv_delete_all_chat);
        tv_group_numbers = (TextView) view.findViewById(R.id.tv_group_numbers);
        tv_chat_stream_value = (TextView) view.findViewById(R.id.tv_chat_stream_value);
        TextView tv_chat_stream = (TextView) view.findViewById(R.id.tv_chat_stream);
        TextView tv_groups = (TextView) view.findViewById(R.id.tv_groups);
        TextView tv_messages_exchanged = (TextView) view.findViewById(R.id.tv_messages_exchanged);
        TextView tc_save_media = (TextView) view.findViewById(R.id.tc_save_media);
        TextView tv_automatically_save = (TextView) view.findViewById(R.id.tv_automatically_save);
        TextView tv_action_cannot_done = (TextView) view.findViewById(R.id.tv_action_cannot_done);
        view.findViewById(R.id.liner_delete).setOnClickListener(this);
        switchButton = (SwitchCompat) view.findViewById(R.id.toggle);
        backButtonRL.setVisibility(View.VISIBLE);
        Typeface typeface = getTypeFace();

        tv_settings_chat.setTypeface(typeface, Typeface.BOLD);
        tv_chat_stream_value.setTypeface(typeface, Typeface.BOLD);
        tv_messages_no.setTypeface(typeface, Typeface.BOLD);
        tv_group_numbers.setTypeface(typeface, Typeface.BOLD);
        tv_delete_all_chat.setTypeface(typeface);
        tv_chat_stream.setTypeface(typeface);
        tv_groups.setTypeface(typeface);
        tv_messages_exchanged.setTypeface(typeface);
        tc_save_media.setTypeface(typeface);
        tv_automatically_save.setTypeface(typeface);
        tv_action_cannot_done.setTypeface(typeface);
        switchButton.setChecked(preferences.isMediaAudioSave());
        switchButton.setVisibility(View.VISIBLE);
        tv_settings_chat.setText(getContext().getResources().getString(R.string.xml_chat));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-queried on every start and shown at once; after that, only the listeners added in
        // onResume keep the numbers current.
        groupChats = RealmMessageDBHelper.getTotalGroupChat(getRealm());
        individualChat = RealmMessageDBHelper.getTotalIndividualChat(getRealm());
        totalChatUser = RealmMessageDBHelper.getTotalChat(getRealm());
        tv_group_numbers.setText(String.valueOf(groupChats.size()));
        tv_chat_stream_value.setText(String.valueOf(individualChat.size()));
        tv_messages_no.setText(String.valueOf(totalChatUser.size()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each listener writes the new size of its own result set; for example, deleting one of
        // three group chats makes the group count read 2.
        groupChats.addChangeListener(new RealmChangeListener<RealmResults<Contact>>() {
            @Override
            public void onChange(RealmResults<Contact> element) {
                tv_group_numbers.setText(String.valueOf(element.size()));
            }
        });
        individualChat.addChangeListener(new RealmChangeListener<RealmResults<Contact>>() {
            @Override
            public void onChange(RealmResults<Contact> element) {
                tv_chat_stream_value.setText(String.valueOf(element.size()));
            }
        });
        totalChatUser.addChangeListener(new RealmChangeListener<RealmResults<Message>>() {
            @Override
            public void onChange(RealmResults<Message> element) {
                tv_messages_no.setText(String.valueOf(element.size()));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing all listeners in pause pairs with adding them in resume, so a fragment that
        // resumes twice does not hold duplicate listeners.
        groupChats.removeAllChangeListeners();
        individualChat.removeAllChangeListeners();
        totalChatUser.removeAllChangeListeners();
    }

    private void setListeners() {
        backButtonRL.setOnClickListener(this);
        switchButton.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onKey(View v, final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // The back key is consumed on both down and up so nothing else handles it, but navigation
        // runs only on ACTION_UP. A single press therefore pops the stack once, not twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backButtonRL.callOnClick();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.liner_delete:
                new ClearAllChatDialog(getContext()).show();
                break;
            case R.id.iv_go_back:
                // Returns to the settings list that SettingFragment's goToFragment put on the back
                // stack.
                getFragmentManager().popBackStack();
                break;
        }
    }

    private Typeface getTypeFace() {
        return MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.setMediaAutoSave(isChecked);
    }

    /**
     * Runs in one Realm transaction, so the clearing is committed together. For each one-to-one
     * contact, the recent-chat record is deleted, the link is set to null and lastEventTs is reset
     * to 0. Every stored message is then deleted through the helper, and all AppBadge rows are
     * removed. The result sets are live, so the resume listeners can refresh the counters
     * afterwards.
     */
    private void clearAllChats() {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (Contact user : individualChat) {
                    RecentChat recentChat = user.realmGet$recentChat();
                    if (recentChat != null) {
                        recentChat.deleteFromRealm();
                    }
                    user.realmSet$recentChat(null);
                    user.realmSet$lastEventTs(0);
                }

                // Group chats keep their entry, only the last message is cleared
                for (Contact contact : groupChats) {
                    RecentChat recentChat = contact.realmGet$recentChat();

                    if (recentChat != null) {
                        recentChat.clearLastMsg();
                    }
                }

                for (Message message : totalChatUser) {
                    RealmMessageDBHelper.deleteMessageInTransaction(message, false);
                }

                realm.delete(AppBadge.class);
            }
        });
    }

    /**
     * Yes is option one here, so only tv_one clears the chats; any tap, including no, closes the
     * dialog.
     */
    private class ClearAllChatDialog extends AppOptionsDialog implements View.OnClickListener {

        ClearAllChatDialog(Context context) {
            super(context);
            setHeaderText(R.string.deletechatStream);
            setOptionOne(R.string.yes);
            setOptionTwo(R.string.no, R.color.purple_color);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_one:
                    ChatSettingsFragment.this.clearAllChats();
                    break;
            }

            dismiss();
        }
    }
}
