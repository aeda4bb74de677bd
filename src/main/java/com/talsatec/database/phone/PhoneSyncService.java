package com.talsatec.database.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talsatec.utils.Logger;

public class PhoneSyncService extends Service {
    private static final String TAG = "PhoneSyncService";
    /**
     * One adapter is shared by the whole process. The lock keeps concurrent onCreate calls from
     * building two.
     */
    private static final Object sSyncAdapterLock = new Object();
    // Storage for an instance of the sync adapter
    private static PhoneSyncAdapter mSyncAdapter = null;

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        Logger.debug(TAG, "Sync Service created.");

        synchronized (sSyncAdapterLock) {
            if (mSyncAdapter == null) {
                // Passes the application context so the static adapter does not keep this Service
                // alive.
                mSyncAdapter = new PhoneSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        Logger.debug(TAG, "Sync Service binded.");
        // onCreate always runs first, so mSyncAdapter is non-null. All binds share one binder.
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
