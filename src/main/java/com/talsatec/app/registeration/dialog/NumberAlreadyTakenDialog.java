/*
 * Full-screen dialog that tells the user a phone number is already in use and, on any tap, passes
 * that number to a listener and closes. The caller must call setCallBack before showing it,
 * because onClick reads the listener and number stored there.
 */
package com.talsatec.app.registeration.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;

public class NumberAlreadyTakenDialog extends DialogFragment implements View.OnClickListener {

    private NumberAlreadyTakenDialogListener listener;
    private String phoneNumber;

    public interface NumberAlreadyTakenDialogListener {
        void onUnderStoodAction(String phoneNumber);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_all_ready_loged, container, false);
        Window window = getActivity().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView understood = (TextView) view.findViewById(R.id.understood);
        TextView all_ready = (TextView) view.findViewById(R.id.all_ready);
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        understood.setTypeface(typeface);
        all_ready.setTypeface(typeface, Typeface.BOLD);

        // The root view and the understood label both route here, so a tap anywhere on the dialog
        // counts as the confirmation.
        view.setOnClickListener(this);

        understood.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onUnderStoodAction(phoneNumber);
        }
        dismiss();
    }

    /**
     * The listener and number are plain fields, not fragment arguments, so a dialog recreated by
     * the system has neither and a tap only dismisses it.
     */
    public void setCallBack(NumberAlreadyTakenDialogListener listener, String phoneNumber) {
        this.listener = listener;
        this.phoneNumber = phoneNumber;
    }

}
