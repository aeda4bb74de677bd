/*
 * Shows a static info screen with the app name, a company line and a version label, and returns to
 * the previous screen when the back image or the hardware back key is used.
 */
package com.talsatec.app.waferTab.settings.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;

import java.util.Locale;

public class VersionInfoFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener
{

    private ImageView iv_go_back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_version_info, container, false);
        viewLoad(view);
        return view;
    }

    private void viewLoad(View view)
    {
        iv_go_back = (ImageView) view.findViewById(R.id.iv_go_back);
        iv_go_back.setVisibility(View.VISIBLE);

        TextView tv_contact_frag_header = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        // Hides the add-contact icon from the shared header.
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);

        TextView tv_wafer_messenger = (TextView) view.findViewById(R.id.tv_wafer_messenger);
        TextView tv_wafer_inc = (TextView) view.findViewById(R.id.tv_wafer_inc);
        TextView tv_version_no = (TextView) view.findViewById(R.id.tv_version);
        //----Set FONT---
        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();

        tv_wafer_messenger.setTypeface(typeFace);
        tv_wafer_inc.setTypeface(typeFace);
        tv_version_no.setTypeface(typeFace);

        tv_contact_frag_header.setTypeface(typeFace, Typeface.BOLD);

        tv_contact_frag_header.setText(getResources().getString(R.string.info));
        iv_go_back.setOnClickListener(this);

        // Builds the label from fixed values, producing "v 1.2.9 #20".
        String info = String.format(Locale.ENGLISH, "v %s #%s", "1.2.9", 20);
        tv_version_no.setText(info);

        // A focused root view is needed to receive the hardware back key in onKey.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        // Both back-key events are consumed, but only key-up clicks the back image.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) iv_go_back.callOnClick();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        // The back image is the only view with this listener, so every click here pops the back
        // stack.
        getFragmentManager().popBackStack();
    }
}
