/*
 * Feeds a wheel view from Realm language results. It reuses the country row layout and its
 * tv_city_name view, and shows each language's details string.
 */
package com.talsatec.app.registeration.adapter;

import android.content.Context;

import com.talsatec.R;
import com.talsatec.app.views.wheel.adapters.AbstractWheelTextAdapter;
import com.talsatec.database.models.Language;

import io.realm.RealmResults;

public class LanguageAdapter extends AbstractWheelTextAdapter {

    private RealmResults<Language> languages;

    public LanguageAdapter(Context context, RealmResults<Language> languages) {
        super(context, R.layout.row_country, 0);

        this.languages = languages;
        setItemTextResource(R.id.tv_city_name);
    }

    @Override
    public int getItemsCount() {
        // The count follows the size of the live results.
        return languages.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return languages.get(index).realmGet$details();
    }
}
