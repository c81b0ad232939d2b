package com.jalvania.easymenuplanner.cloud;

import android.content.DialogInterface;

/**
 * On positive button of ConflictDialog click, uses the cloud version of the data, applying it
 * and replacing the local one (in AsyncTask to avoid blocking the UI thread).
 */
class UseCloudListener implements DialogInterface.OnClickListener {

    final ConflictDialog dialog;

    UseCloudListener(ConflictDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // onClick runs on the UI thread, so the import is moved to a background task.
        ApplyCloudDataTask task = new ApplyCloudDataTask(this);
        task.execute();
    }

}
