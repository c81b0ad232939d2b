package com.jalvania.easymenuplanner;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalvania.easymenuplanner.util.Flags;

import java.util.Calendar;
import java.util.Date;

/**
 * Opens the database and holds the app-wide state: sync timestamps, the week start day and the
 * names and colours of the seven meal columns.
 */
public class EMPApplication extends Application {

    /** Time of the last local data change, compared with the cloud's by CloudSync. */
    public static Date lastLocalUpdate;
    public static Date lastSyncTime;
    public static Date lastImportDate;
    public static boolean changesSynced;
    public static boolean conflictDialogShown;
    public static boolean omitDeviceId;
    public static boolean needsRefresh;
    /** First day of the shown weeks, as a Calendar day (SUNDAY to SATURDAY). */
    public static int weekStartDay;

    public static String breakfastName;
    public static String lunch1Name;
    public static String lunch2Name;
    public static String lunch3Name;
    public static String dinner1Name;
    public static String dinner2Name;
    public static String dinner3Name;
    public static int breakfastColor;
    public static int lunch1Color;
    public static int lunch2Color;
    public static int lunch3Color;
    public static int dinner1Color;
    public static int dinner2Color;
    public static int dinner3Color;

    public boolean syncEnabled;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Flags.debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ActiveAndroid.initialize(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        syncEnabled = prefs.getBoolean("syncEnabled", false);
        weekStartDay = prefs.getInt("weekStartDay", Calendar.getInstance().getFirstDayOfWeek());
        lastLocalUpdate = prefs.contains("lastLocalUpdate") ? new Date(prefs.getLong("lastLocalUpdate", 0)) : null;
        lastSyncTime = prefs.contains("lastSyncTime") ? new Date(prefs.getLong("lastSyncTime", 0)) : null;
        changesSynced = prefs.getBoolean("changesSynced", false);
        lastImportDate = null;
        conflictDialogShown = false;
        omitDeviceId = false;
        needsRefresh = false;

        // Defaults; MainActivity replaces them with the names and colours the user saved
        breakfastName = getString(R.string.breakfast_name);
        lunch1Name = getString(R.string.lunch1_name);
        lunch2Name = getString(R.string.lunch2_name);
        lunch3Name = getString(R.string.lunch3_name);
        dinner1Name = getString(R.string.dinner1_name);
        dinner2Name = getString(R.string.dinner2_name);
        dinner3Name = getString(R.string.dinner3_name);
        breakfastColor = ContextCompat.getColor(this, R.color.breakfast_color);
        lunch1Color = ContextCompat.getColor(this, R.color.lunch1_color);
        lunch2Color = ContextCompat.getColor(this, R.color.lunch2_color);
        lunch3Color = ContextCompat.getColor(this, R.color.lunch3_color);
        dinner1Color = ContextCompat.getColor(this, R.color.dinner1_color);
        dinner2Color = ContextCompat.getColor(this, R.color.dinner2_color);
        dinner3Color = ContextCompat.getColor(this, R.color.dinner3_color);
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("syncEnabled", enabled).apply();
    }

    public void setWeekStartDay(int day) {
        weekStartDay = day;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("weekStartDay", day).apply();
    }

    /**
     * Keeps the sync timestamps over a restart; otherwise a sync would take an old cloud copy
     * over newer local data.
     */
    public void saveSyncState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (lastLocalUpdate != null) editor.putLong("lastLocalUpdate", lastLocalUpdate.getTime());
        if (lastSyncTime != null) editor.putLong("lastSyncTime", lastSyncTime.getTime());
        editor.putBoolean("changesSynced", changesSynced).apply();
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
