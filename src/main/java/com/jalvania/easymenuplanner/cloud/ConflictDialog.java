package com.jalvania.easymenuplanner.cloud;

import androidx.appcompat.app.AlertDialog;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;

/**
 * Show conflict dialog to let the user decide which version of the data to use, the local or the
 * one in the cloud.
 */
class ConflictDialog implements Runnable {

    /**
     * The activity shows the dialog and receives the outcome. The pojo holds the downloaded cloud
     * data, which is applied only if the user picks it.
     */
    final MainActivity activity;
    final ExportPOJO pojo;

    ConflictDialog(CloudSync sync, MainActivity mainActivity, ExportPOJO importData) {
        activity = mainActivity;
        pojo = importData;
    }

    @Override
    public void run() {
        // Posted through runOnUiThread because it must run on the UI thread. Negative keeps local
        // data, positive takes the cloud data. Cancelling the dialog applies neither and ends the
        // sync as not done, so the next sync asks again.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setOnCancelListener(cancelled -> activity.onSyncFinished(false));
        builder.setMessage(activity.getString(R.string.cloud_conflict_question));
        builder.setNegativeButton(activity.getString(R.string.cloud_conflict_local), new UseLocalListener(this));
        builder.setPositiveButton(activity.getString(R.string.cloud_conflict_cloud), new UseCloudListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
