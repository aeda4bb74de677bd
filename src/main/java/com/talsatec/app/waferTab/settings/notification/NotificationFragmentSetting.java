/*
 * Shows the notification settings screen. It has two switches that store whether single-chat and
 * group-chat notifications are on, two rows that open RingToneDialog to choose the matching tone,
 * and a back control. initialiseViewVariables wires the views and listeners when the view is
 * created, and onResume then loads the stored switch states from preferences. After that, user
 * actions either write back through onCheckedChanged or open the dialog in onClick. The hardware
 * back key is routed through the back image's click handler, so both paths pop the fragment back
 * stack.
 */
package com.talsatec.app.waferTab.settings.notification;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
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

public class NotificationFragmentSetting extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnKeyListener
{


    private SwitchCompat toggle_single_chat_sound, toggle_group_sound;
    private ImageView backButtonRL;

    /**
     * Fetched once in onCreate and applied to every label in initialiseViewVariables.
     */
    private Typeface mTypeFace;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MainApplication application = MainApplication.getInstance();
        mTypeFace = application.getAppTypeFace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_notification, container, false);

        initialiseViewVariables(view);
        return view;

    }

    /**
     * This method is used to initialise  the view of the fragment
     *
     * @param mainView referencing the main layout of the screen
     */
    public void initialiseViewVariables(View mainView)
    {
        backButtonRL = (ImageView) mainView.findViewById(R.id.iv_go_back);
        backButtonRL.setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        TextView tv_contact_frag_header = (TextView) mainView.findViewById(R.id.tv_contact_frag_header);

        toggle_single_chat_sound = (SwitchCompat) mainView.findViewById(R.id.toggle_single_chat_sound);
        toggle_group_sound = (SwitchCompat) mainView.findViewById(R.id.toggle_group_sound);

        TextView tv_single_chat_in_app = (TextView) mainView.findViewById(R.id.tv_single_chat_in_app);
        TextView tv_single_sound_chat = (TextView) mainView.findViewById(R.id.tv_single_sound_chat);
        TextView tvSoundSinge = (TextView) mainView.findViewById(R.id.tvSoundSinge);

        TextView tv_group_chat_in_app = (TextView) mainView.findViewById(R.id.tv_group_chat_in_app);
        TextView tv_show_notifications_group = (TextView) mainView.findViewById(R.id.tv_show_notifications_group);
        TextView tv_group_chat = (TextView) mainView.findViewById(R.id.tv_group_chat);

        tv_contact_frag_header.setTypeface(mTypeFace, Typeface.BOLD);
        tv_single_chat_in_app.setTypeface(mTypeFace);
        tv_single_sound_chat.setTypeface(mTypeFace);
        tvSoundSinge.setTypeface(mTypeFace);
        tv_group_chat_in_app.setTypeface(mTypeFace);
        tv_show_notifications_group.setTypeface(mTypeFace);
        tv_group_chat.setTypeface(mTypeFace);

        // Only these three views get this listener, and onClick handles exactly their ids; any
        // other id reaching onClick would open the dialog with empty arguments.
        mainView.findViewById(R.id.relative_group_sound).setOnClickListener(this);
        mainView.findViewById(R.id.relative_single_sound).setOnClickListener(this);
        backButtonRL.setOnClickListener(this);

        // Listeners are attached before onResume applies the stored states, so a stored state that
        // differs from the layout's fires onCheckedChanged, which writes to preferences.
        toggle_single_chat_sound.setOnCheckedChangeListener(this);
        toggle_group_sound.setOnCheckedChangeListener(this);

        tv_contact_frag_header.setText(getResources().getString(R.string.xml_notifications));

        // Focus in touch mode lets the root view receive key events, which onKey needs in order to
        // see the back key.
        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean consume = false;

        switch (keyCode)
        {
            // Both the down and up events of back are consumed, so the host does not also handle
            // back; the click fires only on up, so one press pops the back stack once.
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    backButtonRL.callOnClick();
                }
                consume = true;
                break;
        }
        return consume;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on each resume, so returning to this screen reloads the switch states from
        // preferences.
        setToggleDefault();
    }

    /**
     * Set the Toggle buttons default selection
     */
    private void setToggleDefault()
    {
        toggle_group_sound.setChecked(preferences.isGroupChatNotification());
        toggle_single_chat_sound.setChecked(preferences.isSingleChatNotification());
    }

    @Override
    public void onClick(View v)
    {
        // Filled under "data" for the two tone rows; RingToneDialog reads this key in its onCreate
        // and needs it present.
        Bundle args = new Bundle();

        switch (v.getId())
        {
            case R.id.relative_single_sound:

                args.putSerializable("data", RingToneType.SINGLE);

                break;

            case R.id.relative_group_sound:

                args.putSerializable("data", RingToneType.GROUP);

                break;


            case R.id.iv_go_back:
                getFragmentManager().popBackStack();
                // Returning here skips the dialog code below.
                return;


        }

        // The dialog is added through the child fragment manager, tagged with its class name.
        FragmentManager manager = getChildFragmentManager();
        RingToneDialog dialog = new RingToneDialog();
        dialog.setArguments(args);
        dialog.show(manager, dialog.getClass().getName());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {

        // Each switch writes its own preference as soon as it flips; there is no separate save
        // step.
        switch (compoundButton.getId())
        {

            case R.id.toggle_single_chat_sound:

                preferences.setSingleNotificationSound(checked);

                break;

            case R.id.toggle_group_sound:

                preferences.setGroupChatNotification(checked);
                break;


        }
    }

}
