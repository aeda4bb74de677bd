/*
 * A full-screen dialog that lists the users who liked one message. The caller must put the message
 * id in the arguments under "messageId", and the host must be a BaseActivity. onActivityCreated
 * loads that message from the host's Realm and binds its likes to a LikeInfoAdapter in the grid.
 * Tapping a cell opens ProfileActivity for that user. The back icon dismisses the dialog, and
 * onDismiss empties the adapter. The adapter only exists once onActivityCreated has run, and both
 * onDismiss and onItemClick rely on it.
 */
package com.talsatec.app.waferTab.chat.like;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.enums.CallingActivityType;

import io.realm.Realm;

public class LikeInfoDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "LikeInfoDialog";
    private GridView gridView;
    private LikeInfoAdapter likeInfoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no frame and a full Holo Light theme, the dialog looks like a plain screen rather
        // than a floating box.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_like_info, container, false);

        gridView = (GridView) view.findViewById(R.id.grid_like_info);
        ImageView iv_go_back = (ImageView) view.findViewById(R.id.iv_go_back);

        TextView tv_contact_frag_header = (TextView) view.findViewById(R.id.tv_contact_frag_header);

        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        tv_contact_frag_header.setTypeface(typeface, Typeface.BOLD);

        iv_go_back.setOnClickListener(this);
        gridView.setOnItemClickListener(this);

        // This resizes the host activity's window, not the dialog's window.
        final Window window = getActivity().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        final Window window_dialog = getDialog().getWindow();
        if (window_dialog != null) {
            // requestFeature has to happen before the dialog's content is set. DialogFragment sets
            // that content after onCreateView returns.
            window_dialog.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Realm realm = getRealm();
        // A missing id yields null. The message is used without a check on the next lines, so the
        // id must match a stored message.
        String msgId = getArguments().getString("messageId", null);

        Message message = RealmMessageDBHelper.getMessageById(realm, msgId);
        likeInfoAdapter = new LikeInfoAdapter(getContext(), realm, message.realmGet$likes());
        gridView.setAdapter(likeInfoAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_go_back:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passing null to updateData detaches the adapter from the message's RealmList once the
        // dialog closes.
        likeInfoAdapter.updateData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Like like = likeInfoAdapter.getItem(position);
        assert like != null;

        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        // The like's user value is passed as chatWithId. The adapter uses the same value to look
        // up the contact shown in the cell.
        intent.putExtra("chatWithId", like.realmGet$user());
        intent.putExtra("screen", CallingActivityType.CHAT);
        getActivity().startActivity(intent);
    }

    private Realm getRealm() {
        return ((BaseActivity) getActivity()).getRealm();
    }
}
