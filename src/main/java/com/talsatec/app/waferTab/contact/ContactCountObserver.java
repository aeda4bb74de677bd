/*
 * Keeps a footer label in step with a contact adapter. On each change it reads adapter.getCount(0)
 * and writes that number, a space and the localized contact string. Strings come from the
 * application context, so the observer holds no context itself.
 */
package com.talsatec.app.waferTab.contact;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;

import java.util.Locale;

public class ContactCountObserver extends DataSetObserver
{
    private final ContactListAdapter adapter;
    private final TextView txtView;

    public ContactCountObserver(ContactListAdapter adapter, TextView txtView)
    {
        this.adapter = adapter;
        this.txtView = txtView;
    }

    @Override
    public void onChanged()
    {
        super.onChanged();
        int itemCount = adapter.getCount(0);
        // For example, a count of 12 gives "12" followed by a space and the contact string.
        String text = String.format(Locale.getDefault(),"%s %s", itemCount, getString(R.string.contact));
        txtView.setText(text);
    }

    private String getString(int resourceId)
    {
        Context context = MainApplication.getInstance().getApplicationContext();
        return context.getString(resourceId);
    }
}
