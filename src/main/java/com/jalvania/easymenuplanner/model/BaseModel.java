/*
 * Gives the persisted models save and delete calls that first record the time of the last local
 * change and mark changes as not yet synced.
 */
package com.jalvania.easymenuplanner.model;

import com.activeandroid.Model;
import com.jalvania.easymenuplanner.EMPApplication;

import java.util.Date;

public class BaseModel extends Model {

    private void markChanged() {
        EMPApplication.lastLocalUpdate = new Date();
        EMPApplication.changesSynced = false;
    }

    public void deleteAndMarkChanged() {
        markChanged();
        delete();
    }

    public void saveAndMarkChanged() {
        markChanged();
        save();
    }
}
