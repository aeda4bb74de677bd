/*
 * Shows a full-screen list of the tone files bundled under the assets folder "tones" and stores
 * the picked one for single or group chats, depending on the RingToneType passed under "data".
 * onCreate reads that argument, onCreateView finds the views, and onStart builds the list, finds
 * the stored choice and attaches a RingToneAdapter. Tapping a row plays the tone as a preview,
 * saves its path to the preference for that type and moves the check mark. The back image or the
 * back key dismisses the dialog.
 */
package com.talsatec.app.waferTab.settings.notification;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RingToneDialog extends DialogFragment implements View.OnClickListener,
                                                              DialogInterface.OnKeyListener, AdapterView.OnItemClickListener
{
    private static final String      TAG = "RingToneDialog";

    private TextView                 tv_header;
    private AppPreferences           preferences;
    private RingToneType             ringToneType;
    private Typeface                 typeface;

    private ListView                 ringToneListView;
    private RingToneAdapter          ringToneAdapter;
    private List<RingTone>           ringtoneList;
    /**
     * Set in checkAvailableRingTones and replaced on each tap; onStart reads it right after that
     * call, so the call must come first.
     */
    private RingTone                 selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate, before the dialog itself is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        final MainApplication application = MainApplication.getInstance();
        this.typeface = application.getAppTypeFace();
        this.preferences = MainApplication.getAppPreferences();

        // Requires arguments holding a RingToneType under "data", as the settings fragment's
        // onClick sets them.
        this.ringToneType = (RingToneType) getArguments().getSerializable("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View main_view = inflater.inflate(R.layout.dialog_ringtone, container, false);

        getActivity().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        tv_header = (TextView) main_view.findViewById(R.id.tv_dialog_heading);
        ringToneListView = (ListView) main_view.findViewById(R.id.listRing);

        main_view.findViewById(R.id.im_back_press).setOnClickListener(this);

        return main_view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        tv_header.setTypeface(this.typeface, Typeface.BOLD);
        tv_header.setText(getActivity().getResources().getString(R.string.ringtone));

        // Runs on every start, so the list and adapter are rebuilt and the stored path is read
        // again each time the dialog becomes visible.
        checkAvailableRingTones();
        ringToneAdapter = new RingToneAdapter(getActivity(), ringtoneList, selectedItem.getFilePath());
        ringToneListView.setAdapter(ringToneAdapter);
        ringToneListView.setOnItemClickListener(this);
        // Click sounds are off; a tap already plays the tone preview.
        ringToneListView.setSoundEffectsEnabled(false);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The key listener goes on the Dialog object, which exists by onResume.
        getDialog().setOnKeyListener(this);

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                dismiss();
                break;
        }
        // Every key event is consumed, not only back.
        return true;
    }

    @Override
    public void onClick(View view)
    {
        dismiss();
    }

    private void checkAvailableRingTones()
    {
        // Stored path for this chat type, compared against each asset path below.
        String path = null;

        switch (ringToneType)
        {
            case SINGLE:

                path = preferences.getSingleNotificationPath();
                break;

            case GROUP:

                path = preferences.getGroupNotificationPath();
                break;
        }

        ringtoneList = new ArrayList<>();

        String[] rings = null;

        try
        {
            rings = getContext().getAssets().list("tones");
        }
        catch (IOException e)
        {
            Logger.debug(TAG, "getAllRingTones", e);
            return;
        }

        // Sorting by name fixes the list order, so the first entry, used as the default, is
        // stable.
        Arrays.sort(rings);

        for (String ring : rings)
        {
            // Builds the same form that onItemSelected stores, e.g. "chime.ogg" becomes
            // "tones/chime.ogg", so equals can match the stored path.
            String fullPath = String.format(Locale.ENGLISH, "%s/%s", "tones", ring);
            RingTone ringTone = new RingTone(fullPath);
            ringtoneList.add(ringTone);

            //mark for selected
            if (fullPath.equals(path)) selectedItem = ringTone;
        }

        // With no stored path, or one no longer among the assets, the first sorted tone is shown
        // as checked; this default is not written to preferences until a row is tapped.
        if (TextUtils.isEmpty(path) || selectedItem == null) selectedItem = ringtoneList.get(0); //Select the first one as selected
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter holds the same list built in checkAvailableRingTones, so position maps
        // directly to it.
        this.selectedItem = ringToneAdapter.getItem(position);

        //Preview the tone
        NotificationHandler.playSound(getContext(), selectedItem.getFilePath());

        onItemSelected(selectedItem);
    }

    private void onItemSelected(RingTone ringTone)
    {
        //Set ring tone accordingly
        switch (ringToneType)
        {
            case SINGLE:

                // Writes the path for this type only; the other type's path is left unchanged.
                preferences.setSingleNotificationPath(ringTone.getFilePath());
                break;

            case GROUP:

                preferences.setGroupNotificationPath(ringTone.getFilePath());
                break;
        }

        // Without notifyDataSetChanged, the visible check marks would keep showing the old
        // selection.
        ringToneAdapter.setSelectedPath(ringTone.getFilePath());
        ringToneAdapter.notifyDataSetChanged();
    }


}
