/*
 * Gives read-only access to country and language lists stored in a Realm file bundled as an app
 * asset. A lazily created singleton builds the configuration once, limited to the Country and
 * Language classes. The Realm itself is opened on the first query and reused until close or reset.
 * reset closes it and drops the singleton, so the next getInstance call builds a new one.
 */
package com.talsatec.database.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talsatec.MainApplication;
import com.talsatec.database.models.Country;
import com.talsatec.database.models.Language;
import com.talsatec.utils.Logger;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.RealmModule;

public class RealmStaticDBHelper implements RealmMigration {

    private static final String TAG = "RealmStaticDBHelper";

    private static final String FILE_NAME = "region_info.realm";

    private static RealmStaticDBHelper dbHelper;
    private Realm realm;

    private RealmConfiguration realmConfiguration;

    /**
     * Realm.init must run before the configuration builder is used.
     */
    private RealmStaticDBHelper() {
        Context applicationContext = MainApplication.getInstance().getApplicationContext();
        Realm.init(applicationContext);
        RealmConfiguration.Builder b = new RealmConfiguration.Builder()
                .assetFile(FILE_NAME)
                .readOnly()
                .modules(new StaticModules());
        realmConfiguration = b.build();
    }

    public static RealmStaticDBHelper getInstance() {
        if (dbHelper == null) {
            dbHelper = new RealmStaticDBHelper();
        }
        return dbHelper;
    }

    @RealmModule(classes = {Country.class, Language.class})
    private class StaticModules {
    }

    //reset all instances
    public static void reset() {
        if (dbHelper != null) {
            dbHelper.resetImpl();
        }
    }

    /**
     * Opens the Realm on first use and then keeps it. A Realm instance is tied to the thread that
     * opened it, so later calls must come from that thread.
     */
    private Realm getRealmInstance() {
        if (realm == null) {
            realm = Realm.getInstance(realmConfiguration);
        }
        return realm;
    }

    /**
     * The results read from the cached Realm and become unusable after close or reset.
     */
    public RealmResults<Language> getLanguageList() {
        return getRealmInstance().where(Language.class).findAllSorted("details", Sort.ASCENDING);
    }

    public RealmResults<Country> getCountryList() {
        return getRealmInstance().where(Country.class).findAllSorted("countryName", Sort.ASCENDING);
    }


    public void close() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        realm = null;
    }


    private void resetImpl() {
        close();
        realmConfiguration = null;
        dbHelper = null;
    }

    /**
     * Only logs the two versions; no schema change is made.
     */
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
        Logger.debug(TAG, "migrate: old: " + oldVersion + " toNew: " + newVersion);
    }

}
