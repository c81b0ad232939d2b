package com.jalvania.easymenuplanner.cloud;

import android.os.AsyncTask;

import com.jalvania.easymenuplanner.export.DataExporter;

/**
 * Applies the cloud data from the given POJO (in AsyncTask to avoid blocking the UI thread).
 */
class ApplyCloudDataTask extends AsyncTask<Void, Void, Void> {

    final UseCloudListener listener;

    ApplyCloudDataTask(UseCloudListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a background thread, in the same order as the direct path in downloadCloudData:
        // data first, then settings.
        DataExporter.importData(listener.dialog.pojo);
        DataExporter.applyImportedSettings(listener.dialog.activity, listener.dialog.pojo);
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        // Runs on the UI thread only after both import steps have finished, then reports a
        // successful sync.
        listener.dialog.activity.onSyncFinished(true);
    }

}
