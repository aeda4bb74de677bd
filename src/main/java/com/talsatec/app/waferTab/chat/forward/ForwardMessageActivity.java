/*
 * Forwards one stored message, named by the "messageId" extra, to a recent chat, a contact or a
 * group. Three tab icons switch between fragments that are created once and reused. A fragment
 * reports the picked contact through onContactSelected(), which shows a confirmation dialog. When
 * the forward is confirmed, onForwardConfirmed() copies the message to the new recipient, saves
 * it, and opens that chat.
 */
package com.talsatec.app.waferTab.chat.forward;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.forward.dialogs.ForwardConfirmationDialog;
import com.talsatec.app.waferTab.chat.forward.fragments.ContactForwardFragment;
import com.talsatec.app.waferTab.chat.forward.fragments.ForwardFragment;
import com.talsatec.app.waferTab.chat.forward.fragments.RecentForwardFragment;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.ForwardTab;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;

public class ForwardMessageActivity extends BaseActivity implements View.OnClickListener, ForwardActionListener {
	private ImageView img_recent, img_contact, img_group;
	private String msgId;
	private ForwardFragment recentFragment, contactFragment, groupFragment,
			currentFragment;
	private ForwardTab selectedTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forword);
		// The id is read before the tabs are set up, and only used once a forward is confirmed.
		msgId = getIntent().getStringExtra("messageId");

		initializeLayoutVariables();
	}

	private void initializeLayoutVariables() {
		ImageView iv_go_back = (ImageView) findViewById(R.id.iv_go_back);
		img_recent = (ImageView) findViewById(R.id.img_recent);
		img_contact = (ImageView) findViewById(R.id.img_contact);
		img_group = (ImageView) findViewById(R.id.img_group);
		TextView tv_contact_frag_header = (TextView) findViewById(R.id.tv_contact_frag_header);
		// The shared contact header layout has a done button and an add-contact button, both
		// hidden on this screen.
		findViewById(R.id.tv_contact_done).setVisibility(View.GONE);
		findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
		tv_contact_frag_header.setText(getString(R.string.forward));

		Typeface typeFace = MainApplication.getInstance().getAppTypeFace();
		tv_contact_frag_header.setTypeface(typeFace, Typeface.BOLD);

		img_recent.setOnClickListener(this);
		img_contact.setOnClickListener(this);
		img_group.setOnClickListener(this);

		// Each tab icon carries its ForwardTab as a tag, which onClick() casts back to pick the
		// tab.
		img_recent.setTag(ForwardTab.RECENT);
		img_contact.setTag(ForwardTab.CONTACT);
		img_group.setTag(ForwardTab.GROUP);

		iv_go_back.setVisibility(View.VISIBLE);
		iv_go_back.setOnClickListener(this);
		// selectedTab starts out null, so this first call always builds and shows the recent
		// fragment.
		setCurrentTab(ForwardTab.RECENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// img_recent is only used as a view handle for hiding the keyboard.
		AppUtils.hideKeyboard(img_recent);
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.iv_go_back) {
			finish();
		} else {
			ForwardTab tab = (ForwardTab) view.getTag();
			setCurrentTab(tab);
		}

	}

	private void setCurrentTab(ForwardTab showTab) {
		// Tapping the tab that is already selected does nothing, so no fragment transaction is
		// repeated.
		if (selectedTab != showTab) {
			selectedTab = showTab;

			// Every icon is reset to its unselected image, and then the chosen tab's icon is set
			// to its highlighted image.
			img_recent.setImageResource(R.drawable.ic_forward_chat_unselecred);
			img_contact.setImageResource(R.drawable.ic_contact_chat);
			img_group.setImageResource(R.drawable.ic_group_chat);

			switch (showTab) {
			case RECENT:
				if (recentFragment == null) {
					recentFragment = new RecentForwardFragment();
				}
				currentFragment = recentFragment;
				img_recent.setImageResource(R.drawable.ic_recent_chat);

				break;
			case CONTACT:
				if (contactFragment == null) {
					contactFragment = new ContactForwardFragment();

				}
				currentFragment = contactFragment;
				img_contact.setImageResource(R.drawable.ic_farward_contact_selecred);

				break;
			case GROUP:
				if (groupFragment == null) {
					// The group tab reuses RecentForwardFragment, with a "group" argument set to
					// true.
					groupFragment = new RecentForwardFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("group", true);
					groupFragment.setArguments(bundle);
				}
				currentFragment = groupFragment;
				img_group.setImageResource(R.drawable.ic_farward_group_selecred);

				break;
			default:
				break;
			}

			showFragment(R.id.frame_holder, showTab);
		}
	}

	private void showFragment(int resId, ForwardTab tag) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// If a fragment tagged with the tab's name exists and the current fragment is attached, it
		// is removed before the container is replaced.
		if (fragmentManager.findFragmentByTag(tag.name()) != null && currentFragment.isAdded()) {
			transaction.remove(currentFragment);
		}

		transaction.replace(resId, currentFragment);
		transaction.commit();
	}

	@Override
	public void onContactSelected(Contact contact) {
		new ForwardConfirmationDialog(this, this, contact).show();
	}

	@Override
	public void onForwardConfirmed(ForwardConfirmationDialog dialog, Contact contact) {
		Realm realm = getRealm();
		Message message = RealmMessageDBHelper.getMessageById(realm, msgId);
		// A missing message, or one the user deleted, simply closes the screen without forwarding.
		if (message != null && !message.isDeletedByUser()) {
			// The literal "false" is passed to the builder as the data source when the message has
			// no audio or video.
			String audioDataSource = message.hasAudio() ? message.getAudioDataSource() : "false";
			String videoDataSource = message.hasVideo() ? message.getVideoDataSource() : "false";
			Message forwardMessage = MessageBuilder.create(contact.chatWithId(), message.realmGet$msgText(), message.realmGet$msgSketch(),
					message.realmGet$msgSticker(), message.realmGet$msgPhoto(), audioDataSource, videoDataSource);
			if (contact.isGroup()) {
				// For example, a group with 5 members expects 4 receipts.
				forwardMessage.realmSet$receiptsExpected(contact.realmGet$members().size() - 1);
				forwardMessage.realmSet$groupId(contact.realmGet$waferId());
				forwardMessage.realmSet$user(MainApplication.getMyUserId());
			}
			RealmMessageDBHelper.insertMessage(realm, forwardMessage);
			Intent returnIntent = new Intent(this, ChatActivity.class);
			returnIntent.putExtra("chatWithId", contact.chatWithId());
			returnIntent.putExtra("openEditor", false);
			// CLEAR_TOP reuses any ChatActivity already in the back stack. openEditor is false, so
			// the chat opens without its editor.
			returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The dialog is dismissed before the activity finishes.
			dialog.dismiss();
			startActivity(returnIntent);
			finish();
		}else{
			finish();
		}
	}
}
