package com.common.android.datasync;

/**
 * Told when the user's backed up data has been synced from the server.
 */
public interface DataBackupSyncListener {
    void onSyncFinished();
}
