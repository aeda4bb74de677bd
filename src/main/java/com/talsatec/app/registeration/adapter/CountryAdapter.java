/*
 * Feeds a wheel view from Realm country results, using the row_country layout. Each row writes
 * "name (code)" into tv_city_name.
 */
package com.talsatec.app.registeration.adapter;

import android.app.Activity;

import com.talsatec.R;
import com.talsatec.app.views.wheel.adapters.AbstractWheelTextAdapter;
import com.talsatec.database.models.Country;

import io.realm.RealmResults;

public class CountryAdapter extends AbstractWheelTextAdapter {

    private RealmResults<Country> countries;

    public CountryAdapter(Activity activity, RealmResults<Country> values) {
        super(activity, R.layout.row_country, 0);
        this.countries = values;
        setItemTextResource(R.id.tv_city_name);
    }

    @Override
    public int getItemsCount() {
        // The count follows the live results' size.
        return countries.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        Country country = countries.get(index);
        // For example, a country with name N and code C is shown as "N (C)".
        return (country.realmGet$countryName() + " (" + country.realmGet$countryCode() + ")");
    }
}
