/*
 * Sets up and tears down the app's Realm database, whose file is named after the signed-in user's
 * id. A lazily created singleton builds a configuration with the files directory, schema version,
 * migration, listed model classes and compaction rule. It installs that configuration as Realm's
 * default on the first getRealm call and records this in configurationSet. The reset paths delete
 * the data and/or the file, remove the default configuration and drop the singleton, so the next
 * getRealm builds a fresh configuration, for example for a different user id.
 */
package com.talsatec.database.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talsatec.MainApplication;
import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Country;
import com.talsatec.database.models.DeliveryReport;
import com.talsatec.database.models.Language;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.database.models.Sticker;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import io.realm.CompactOnLaunchCallback;
import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

public class RealmDBHelper {
    private static final String TAG = "RealmDBHelper";

    /**
     * Passed to the configuration; MyMigration steps older files up to this number, so raising it
     * needs a matching step there.
     */
    private static final int schemaVersion = 14;
    private static RealmDBHelper sharedInstance;
    /**
     * True only after setDefaultConfiguration; both reset paths set it back to false so the next
     * getRealm installs a new configuration.
     */
    private boolean configurationSet = false;

    private RealmDBHelper() {
        /* Private constructor to avoid instantiation */
    }

    public static RealmDBHelper getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new RealmDBHelper();
        }
        return sharedInstance;
    }

    /**
     * Each call opens a Realm instance from the default configuration, which the caller must
     * close.
     */
    public static Realm getRealm() {
        return getInstance().getDefaultRealm();
    }

    /**
     * Empties every object and deletes the file of the current default configuration. It then
     * drops the singleton, so the next getInstance starts with configurationSet false.
     */
    public static void reset() {
        getInstance().resetImpl();
        sharedInstance = null;
    }

    /**
     * Unlike reset, deletes the file of a configuration rebuilt from the current user id without
     * clearing objects first, so it targets the file of whoever is signed in now.
     */
    public static void resetRealm() {
        RealmDBHelper dbHelper = getInstance();
        RealmConfiguration configuration = dbHelper.getConfiguration();
        dbHelper.resetRealmImpl(configuration);
        sharedInstance = null;
    }

    /**
     * Example: user id "42" gives "42.realm", and an empty id falls back to "default.realm".
     */
    private static String getRealmName() {
        String userId = MainApplication.getMyUserId();
        return AppUtils.isEmpty(userId) ? "default.realm" : userId + ".realm";
    }

    private Realm getDefaultRealm() {
        Realm realm;
        if (configurationSet) {
            realm = Realm.getDefaultInstance();
        } else {
            setDefaultConfiguration();
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    private void resetImpl() {
        // clear all data from the database
        final Realm realm = getDefaultRealm();
        // deleteAll must run inside a transaction, and the instance is closed afterwards because
        // Realm refuses to delete a file that still has open instances.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realm.deleteAll();
            }
        });
        realm.close();

        // Read back from Realm rather than rebuilt, so the file deleted is the one that was
        // actually in use.
        RealmConfiguration configuration = Realm.getDefaultConfiguration();
        resetRealmImpl(configuration);
    }

    private void resetRealmImpl(RealmConfiguration configuration) {
        // delete the realm file
        if (configuration != null) {
            // A failed delete, such as one attempted while instances are still open, is only
            // logged; the default configuration is still removed below.
            try {
                Realm.deleteRealm(configuration);
            } catch (Exception ex) {
                Logger.debug(TAG, "resetImpl", ex);
            }
        }
        // remove default configuration
        Realm.removeDefaultConfiguration();
        configurationSet = false;
    }

    private void setDefaultConfiguration() {
        RealmConfiguration realmConfiguration = getConfiguration();
        Realm.setDefaultConfiguration(realmConfiguration);
        configurationSet = true;
    }

    private RealmConfiguration getConfiguration() {
        String realmName = getRealmName();
        Context context = MainApplication.getInstance().getApplicationContext();

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.directory(context.getFilesDir())
                .name(realmName)
                .schemaVersion(schemaVersion)
                .migration(new MyMigration())
                .modules(new AppStaticModules())
                .compactOnLaunch(new CompactOnLaunchCallback() {
                    // Example: a 20 MB file with 8 MB used (ratio 0.4) is compacted, while an 8 MB
                    // file never is, whatever its use.
                    @Override
                    public boolean shouldCompact(long totalBytes, long usedBytes) {
                        // Compact if the file is more than 10MB in size and there is less than 50% 'used' space
                        long tenMB = 10 * 1024 * 1024;
                        return (totalBytes > tenMB) && (((double) usedBytes / (double) totalBytes) < 0.5);
                    }
                });
        return builder.build();
    }

    @RealmModule(classes = {
            AppBadge.class,
            Contact.class,
            RecentChat.class,
            Message.class,
            DeliveryReport.class,
            Like.class,
            Sticker.class
    })
    private class AppStaticModules {
        // will be empty here
    }

    /**
     * Each step runs when the stored version is below its target, so a file at version 9 passes
     * through the 10, 11 and 14 steps in that order. The helpers check for the field or class
     * first, so a step whose change is already present does nothing.
     */
    private class MyMigration implements RealmMigration {

        @Override
        public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
            // During migration, a transaction will be active, so it is not necessary to explicitly create one.

            // Access the Realm schema in order to create, modify or delete classes and their fields.
            RealmSchema realmSchema = realm.getSchema();

            Logger.debug(TAG, "Schema updated from: " + oldVersion + " to: " + newVersion);

            // Migrate to version 8: remove Country and Language
            if (oldVersion < 8) {
                removeSchema(realmSchema, Country.class);
                removeSchema(realmSchema, Language.class);
            }
            // Migrate to version 10: remove Message.msgReadTs
            if (oldVersion < 10) {
                RealmObjectSchema schema = realmSchema.get("Message");
                removeField(schema, "msgReadTs");
            }
            // Migrate to version 11: add Contact.hasCountryCode
            if (oldVersion < 11) {
                RealmObjectSchema schema = realmSchema.get("Contact");
                addField(schema, "hasCountryCode", Boolean.class, FieldAttribute.REQUIRED);
            }
            // Migrate to version 14: remove Contact.isUsingWhatsApp
            if (oldVersion < 14) {
                RealmObjectSchema schema = realmSchema.get("Contact");
                removeField(schema, "isUsingWhatsApp");
            }
        }

        private void addField(RealmObjectSchema schema, String field, Class cls, FieldAttribute... attributes) {
            if (!schema.hasField(field)) {
                schema.addField(field, cls, attributes);
            }
        }

        private void removeField(RealmObjectSchema schema, String field) {
            if (schema.hasField(field)) {
                schema.removeField(field);
            }
        }

        /**
         * Matches the schema entry by the model's simple class name.
         */
        private void removeSchema(RealmSchema realmSchema, Class cls) {
            String className = cls.getSimpleName();
            if (realmSchema.contains(className)) {
                realmSchema.remove(className);
            }
        }
    }
}
