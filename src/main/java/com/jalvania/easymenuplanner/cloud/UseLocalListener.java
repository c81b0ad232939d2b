package com.jalvania.easymenuplanner.cloud;

import android.content.DialogInterface;

import com.jalvania.easymenuplanner.EMPApplication;

import java.util.Date;

/**
 * On negative button of ConflictDialog click, uses the local version of the data instead of
 * applying the cloud version.
 */
class UseLocalListener implements DialogInterface.OnClickListener {

    final ConflictDialog dialog;

    UseLocalListener(ConflictDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Reports that no cloud data was applied. The downloaded cloud copy is dropped.
        this.dialog.activity.onSyncFinished(false);
        // Local data now counts as the newest, so the timestamp check will upload it.
        EMPApplication.lastLocalUpdate = new Date();
    }

}
