package com.jalvania.easymenuplanner.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.pojos.TimestampPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.util.Flags;
import com.jalvania.easymenuplanner.export.DataExporter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the sync mechanism itself. The whole sync works as follows:
 * - In a remote server we store the timestamp for the last sync.
 * - Each time the App uploads its data, it also uploads the local timestamp to the remote server.
 * - Then both local and remote timestamps are compared.
 * - If the remote is more recent, the whole DB is received to replace the local one.
 * - If the local one is more recent, the whole local is sent to the remote server.
 * Before a download replaces the local data, a dialog may let the user choose which version to use.
 */
public class CloudSync {

    private CloudApi api;
    private Retrofit retrofit;
    private Gson gson;
    /**
     * One pattern serves the Gson dates and the timestamps sent to and read from the server. It
     * has no zone, so values are in the device's default time zone.
     */
    private String timestampPattern = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Locale.US keeps the digits and separators fixed whatever the device language is. Both
     * formatting and parsing of sync timestamps use this instance.
     */
    private DateFormat dateFormat = new SimpleDateFormat(timestampPattern, Locale.US);

    /**
     * Constructor. Builds the Retrofit client with the required configurations.
     *
     * @param backendUrl URL of the cloud REST application to communicate to.
     */
    public CloudSync(String backendUrl) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates inside the serialized entities follow the same pattern as the sync timestamps.
        gsonBuilder.setDateFormat(timestampPattern);
        gsonBuilder.setPrettyPrinting();
        gson = gsonBuilder.create();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(createHttpClient());
        retrofitBuilder.baseUrl(backendUrl);
        // The converter uses the same Gson instance, so request and response bodies share its date
        // format.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        retrofit = retrofitBuilder.build();
        api = retrofit.create(CloudApi.class);
    }

    /**
     * Creates the HTTP client with the connections, read and write time-outs.
     *
     * @return Configured HTTP client.
     */
    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect fails fast after 3 s. Writes get the longest limit (24 s) because an upload
        // carries every table as JSON.
        builder.connectTimeout(3, TimeUnit.SECONDS);
        builder.readTimeout(12, TimeUnit.SECONDS);
        builder.writeTimeout(24, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Does the sync process, checking the data changes in both sides and invoking the conflict
     * dialog if necessary.
     *
     * @param mainActivity         the main activity
     * @param days                 local list of days
     * @param courses              local list of existing courses
     * @param courseIngredients    local list of ingredients of the courses
     * @param ingredients          local list of existing ingredients
     * @param savedTemplates       local list of saved templates
     * @param isAutoSaving         sent to the server as fromError; when only uploading, forces the upload
     * @param downloadStillAllowed whether data may be downloaded from the server
     * @param uploadStillAllowed   whether data may be uploaded to the server
     * @return true if the sync occurred, false if not, null if the conflict dialog was shown
     */
    public Boolean sync(MainActivity mainActivity,
                        List<Day> days,
                        List<Course> courses,
                        List<CourseIngredient> courseIngredients,
                        List<Ingredient> ingredients,
                        List<SavedTemplate> savedTemplates,
                        boolean isAutoSaving,
                        boolean downloadStillAllowed,
                        boolean uploadStillAllowed) {

        // These are the activity-private preferences, not the default ones that pushLocalData
        // reads the visibility flags from.
        SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        String accountName = prefs.getString("preference_account_name", null);
        Boolean wasSync = false;
        // Without a stored account or an active network, nothing is sent and false is returned.
        if (accountName != null && isNetworkAvailable(mainActivity)) {
            String hashedAccountName = null;
            String hashedDeviceId = null;
            // If hashing throws NoSuchAlgorithmException, one or both hashes stay null and the
            // requests go out without them.
            try {
                String deviceId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                hashedDeviceId = mainActivity.hashAccount(deviceId);
                hashedAccountName = mainActivity.hashAccount(accountName);
            } catch (NoSuchAlgorithmException e) {
                // Ignore.
            }

            // This is null when the server gives no timestamp, the call fails or the reply can't
            // be parsed. Below, null counts as having no remote data.
            Date remoteTimestamp = fetchServerTimestamp(hashedAccountName, hashedDeviceId);
            Date localTimestamp = EMPApplication.lastLocalUpdate;

            if (Flags.debug) {
                String message = "Update timestamp in server:" + remoteTimestamp;
            }
            if (Flags.debug) {
                String message = "Update timestamp in local:" + localTimestamp;
            }

            // With both directions allowed, the newer side wins. Equal timestamps, or both null,
            // do nothing and return false.
            if (downloadStillAllowed && uploadStillAllowed) {
                if (remoteTimestamp != null && (localTimestamp == null || remoteTimestamp.after(localTimestamp))) {
                    // The remote DB is newer, download it.
                    wasSync = downloadCloudData(mainActivity, hashedAccountName, hashedDeviceId);
                } else if (localTimestamp != null && (remoteTimestamp == null || localTimestamp.after(remoteTimestamp))) {
                    // The local changes are newer, upload them.
                    wasSync = pushLocalData(
                            mainActivity,
                            days,
                            courses,
                            courseIngredients,
                            ingredients,
                            savedTemplates,
                            isAutoSaving,
                            localTimestamp,
                            hashedAccountName,
                            hashedDeviceId);
                }
            } else if (downloadStillAllowed) {
                // Download only: a null remote timestamp returns false. Equal timestamps also
                // return false, while a newer local one counts as success.
                if (remoteTimestamp != null) {
                    if (localTimestamp == null || remoteTimestamp.after(localTimestamp)) {
                        // The remote DB is newer, download it.
                        wasSync = downloadCloudData(mainActivity, hashedAccountName, hashedDeviceId);
                    } else if (localTimestamp != null && localTimestamp.after(remoteTimestamp)) {
                        // Nothing to download, counts as synced.
                        wasSync = true;
                    }
                }
            } else if (uploadStillAllowed) {
                // Auto-saving uploads whatever the timestamps say.
                if (isAutoSaving) {
                    // Upload without comparing the timestamps.
                    wasSync = pushLocalData(
                            mainActivity,
                            days,
                            courses,
                            courseIngredients,
                            ingredients,
                            savedTemplates,
                            isAutoSaving,
                            localTimestamp,
                            hashedAccountName,
                            hashedDeviceId);
                } else {
                    // Upload only: this branch is taken when the remote is not newer than the
                    // local. Equal timestamps then upload nothing and return false. A newer
                    // remote, or no local timestamp, counts as success.
                    if (localTimestamp != null && (remoteTimestamp == null || !remoteTimestamp.after(localTimestamp))) {
                        if (localTimestamp != null && (remoteTimestamp == null || localTimestamp.after(remoteTimestamp))) {
                            // The local changes are newer, upload them.
                            wasSync = pushLocalData(
                                    mainActivity,
                                    days,
                                    courses,
                                    courseIngredients,
                                    ingredients,
                                    savedTemplates,
                                    isAutoSaving,
                                    localTimestamp,
                                    hashedAccountName,
                                    hashedDeviceId);
                        }
                    } else {
                        // Nothing to upload, counts as synced.
                        wasSync = true;
                    }
                }
            }
        }
        // Null means the conflict dialog is pending, so the sync time is not recorded. The outcome
        // arrives later through onSyncFinished.
        if (wasSync != null && wasSync.equals(true)) {
            EMPApplication.lastSyncTime = new Date();
            // After a successful sync with downloads allowed, later downloads apply the cloud data
            // without asking.
            if (downloadStillAllowed) {
                // The synchronization was successful. Disable dialog for other downloads.
                EMPApplication.conflictDialogShown = true;
            }
        }

        // Null, true or false, as set by the branches above.
        return wasSync;
    }

    /**
     * Pushes the local changes to the cloud server. Uses synchronous mode to detect possible
     * errors without continuing the execution.
     *
     * @param mainActivity the main activity
     * @param days         list of days to sync
     * @param courses      list of courses to sync
     * @param ingredients  list of ingredients to sync
     * @param isAutoSaving sent to the server as fromError
     * @param localDate is the timestamp of the local, to be updated on the server
     * @param hashedAccountName is the account hash
     * @param hashedDeviceId is the device hash
     * @return the outcome of the sync
     */
    private boolean pushLocalData(MainActivity mainActivity,
                                  List<Day> days,
                                  List<Course> courses,
                                  List<CourseIngredient> courseIngredients,
                                  List<Ingredient> ingredients,
                                  List<SavedTemplate> savedTemplates,
                                  boolean isAutoSaving,
                                  Date localDate,
                                  String hashedAccountName,
                                  String hashedDeviceId) {
        PackageManager packageManager = mainActivity.getPackageManager();
        ApplicationInfo metadataApp = null;
        try {
            // The database version comes from the AA_DB_VERSION entry of the manifest meta-data.
            metadataApp = packageManager.getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            if (Flags.debug) {
                String message = "Problem getting DB version: " + e;
            }
        }
        // The cast unboxes, so the meta-data value must be an integer.
        int dbVersion = (Integer) metadataApp.metaData.get("AA_DB_VERSION");

        ExportPOJO export = new ExportPOJO();
        // Each entity's id is copied into rowId before serialization so the exported JSON carries
        // the ids.
        for (Ingredient ingredient : ingredients) {
            ingredient.rowId = ingredient.getId();
        }
        for (Course course : courses) {
            course.rowId = course.getId();
        }
        for (CourseIngredient courseIngredient : courseIngredients) {
            courseIngredient.rowId = courseIngredient.getId();
        }
        for (Day day : days) {
            day.rowId = day.getId();
        }
        for (SavedTemplate savedTemplate : savedTemplates) {
            savedTemplate.rowId = savedTemplate.getId();
        }
        export.deviceId = hashedDeviceId;
        export.accountName = hashedAccountName;
        // Written in the same pattern that fetchServerTimestamp parses, so the next comparison
        // reads this value back exactly (to the second). With no local change recorded yet
        // (possible when auto-saving), none is sent.
        export.updateTimestamp = localDate == null ? null : dateFormat.format(localDate);
        // Each table is sent as a JSON string inside the JSON body.
        export.daysJSON = gson.toJson(days);
        export.coursesJSON = gson.toJson(courses);
        export.courseIngredientJSONs = gson.toJson(courseIngredients);
        export.ingredientJSONs = gson.toJson(ingredients);
        export.savedTemplatesJSONs = gson.toJson(savedTemplates);
        export.androidVersion = Build.VERSION.RELEASE;
        export.androidPhoneModel = Build.MODEL;
        export.appVersion = 100000;
        export.dbVersion = dbVersion;
        export.country = Locale.getDefault().getCountry();
        export.language = Locale.getDefault().getLanguage();
        export.userWeekStartDay = EMPApplication.weekStartDay;
        // The auto-saving flag is reported to the server as fromError.
        export.fromError = isAutoSaving;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The visibility settings come from the default preferences. Any setting never stored is
        // sent as false.
        export.breakfastVisible = prefs.getBoolean("includeBreakfast", false);
        export.lunchVisible = prefs.getBoolean("includeLunch", false);
        export.lunchSide1Visible = prefs.getBoolean("includeLunchSide1", false);
        export.lunchSide2Visible = prefs.getBoolean("includeLunchSide2", false);
        export.dinnerVisible = prefs.getBoolean("includeDinner", false);
        export.dinnerSide1Visible = prefs.getBoolean("includeDinnerSide1", false);
        export.dinnerSide2Visible = prefs.getBoolean("includeDinnerSide2", false);

        Call<Void> call = api.uploadDays(export);
        try {
            // This is a blocking call, so it must run off the main thread. Android forbids network
            // access on the main thread.
            Response<Void> response = call.execute();
            // Workaround for the server redirection.
            if (response.code() == 307) {
                response = resendToLocation(response.headers().get("Location"), export);
            }
            // Null means the resend itself failed.
            if (response != null && response.isSuccessful()) {
                return true;
            }
        } catch (IOException e) {
            if (Flags.debug) {
                String message = "Problem with REST call: " + e;
            }
        }

        return false;
    }

    /**
     * Workaround method that sends the request again to the redirected location.
     * It duplicates the code to create the Retrofit client but applying a new base URL.
     *
     * @param redirectedUrl new base URL received from the previous response
     * @param export        the export file to send
     * @return the upload response, or null if the call failed
     * @throws IOException from the HTTP client
     */
    private Response<Void> resendToLocation(String redirectedUrl, ExportPOJO export) throws IOException {
        String locationMessage = "Location header: " + redirectedUrl;
        // The interface appends "days" again, so removing it gives the base URL. For example, a
        // Location ending in /api/days gives /api/. Every occurrence of "days" is removed, and
        // Retrofit needs the base URL to end with '/'.
        String baseUrl = redirectedUrl.replaceAll("days", "");
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // A separate client with the same timeouts and converter is used. The main api keeps its
        // base URL, so the next upload starts at the first URL again.
        retrofitBuilder.client(createHttpClient());
        retrofitBuilder.baseUrl(baseUrl);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit retrofitSecond = retrofitBuilder.build();
        CloudApi apiSecond = retrofitSecond.create(CloudApi.class);
        try {
            return apiSecond.uploadDays(export).execute();
        } catch (IOException e) {
            if (Flags.debug) {
                String errorMessage = "Problem with REST call of workaround: " + e;
            }
        }
        return null;
    }

    /**
     * Retrieve update timestamp in server.
     */
    private Date fetchServerTimestamp(String hashedAccountName, String hashedDeviceId) {
        Date remoteDate = null;
        String deviceId = null;
        // With omitDeviceId set, dev stays null and the query carries only acc.
        if (!EMPApplication.omitDeviceId) {
            deviceId = hashedDeviceId;
        }
        Call<TimestampPOJO> call = api.getLastUpdateTimestamp(hashedAccountName, deviceId);
        try {
            Response<TimestampPOJO> response = call.execute();
            if (response.isSuccessful()) {
                String message = "Retrofit response: " + response.body();
                // An empty body leaves the result null.
                if (response.body() != null) {
                    remoteDate = dateFormat.parse(response.body().updateTimestamp);
                }
            } else {
                if (Flags.debug) {
                    String message = "Problem with REST response: " + response.errorBody();
                }
            }
        } catch (IOException | ParseException e) {
            if (Flags.debug) {
                String message = "Problem with REST call: " + e;
            }
        }
        return remoteDate;
    }

    /**
     * Download complete cloud DB.
     */
    private Boolean downloadCloudData(MainActivity mainActivity, String hashedAccountName, String hashedDeviceId) {
        String deviceId = null;
        if (!EMPApplication.omitDeviceId) {
            deviceId = hashedDeviceId;
        }
        Call<ExportPOJO> call = api.getDays(hashedAccountName, deviceId);
        try {
            Response<ExportPOJO> response = call.execute();
            if (response.isSuccessful()) {
                String message = "Retrofit response: " + response.body();
                ExportPOJO importDays = response.body();
                // The first time in the process, the dialog is shown and local data is left
                // untouched until the user picks a button.
                boolean dialogShown = showConflictDialog(mainActivity, importDays);
                if (dialogShown) {
                    // Null tells sync that the outcome is still pending.
                    return null; // The conflict dialog decides what happens with the data.
                }
                // Once the dialog has been handled, cloud data replaces local data directly on the
                // calling thread.
                DataExporter.importData(importDays);
                DataExporter.applyImportedSettings(mainActivity, importDays);
                return true;
            } else {
                if (Flags.debug) {
                    String message = "Problem with REST response: " + response.errorBody();
                }
            }
        } catch (IOException e) {
            if (Flags.debug) {
                String message = "Problem with REST call: " + e;
            }
        }
        // Non-2xx responses and network errors both return false.
        return false;
    }

    /**
     * Shows a dialog to let the user decide whether to use local or cloud data.
     *
     * @return whether the dialog was shown
     */
    private boolean showConflictDialog(MainActivity mainActivity, ExportPOJO importData) {
        // Set by sync after a successful sync with downloads allowed. From then on, downloads skip
        // the dialog.
        if (EMPApplication.conflictDialogShown) {
            return false;
        } else {
            // The dialog must be shown on the UI thread.
            mainActivity.runOnUiThread(new ConflictDialog(this, mainActivity, importData));
            return true;
        }
    }

    /**
     * Checks if there is connectivity.
     *
     * @param activity the parent activity.
     * @return if there is connectivity
     */
    private boolean isNetworkAvailable(Activity activity) {
        // Needs the ACCESS_NETWORK_STATE permission. With no active network, null is returned and
        // the check fails.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
