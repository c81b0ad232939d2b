/*
 * Settings screen with a week-start-day spinner, a sync switch and last-sync text, a remove-ads
 * purchase button, and manual backup export and import. ButterKnife binds the views in
 * onCreateView and unbinds them in onDestroyView. Export and import launch a system document
 * picker with their own request codes. onActivityResult then writes DataExporter's JSON to a new
 * timestamped file in the chosen folder, or reads, parses, imports and applies the chosen file.
 * Most actions cast the host to MainActivity and the application to EMPApplication, whose shared
 * settings they read and change.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;
import com.jalvania.easymenuplanner.export.DataExporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    /**
     * The request codes tell the two picker results apart in onActivityResult.
     */
    public static final int EXPORT_PICKER_REQUEST_CODE = 10003;
    public static final int IMPORT_PICKER_REQUEST_CODE = 10004;
    /**
     * Set in onAttach and used by columnsClicked to reach the analytics tracker.
     */
    private MainActivity mainActivity;
    /**
     * Returned by ButterKnife.bind; onDestroyView calls unbind, which nulls the four bound fields.
     */
    private Unbinder unbinder;
    @BindView(R.id.remove_adds_button)
    Button removeAddsButton;
    @BindView(R.id.week_start_day_spinner)
    Spinner weekStartDaySpinner;
    @BindView(R.id.sync_switch)
    SwitchCompat syncSwitch;
    @BindView(R.id.sync_info)
    TextView syncInfo;

    /**
     * Logs the tap to both analytics services, then shows the wait text and disables the button
     * before handing it to the activity's purchase flow.
     */
    public void startRemoveAdsPurchase(final MainActivity activity) {
        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
                "In-app billing",
                "tap button",
                "remove ads");

        Answers.getInstance().logCustom(new CustomEvent("'Remove ads' button tapped"));

        removeAddsButton.setText(R.string.iab_button_wait);
        removeAddsButton.setEnabled(false);
        activity.purchaseNoAds(removeAddsButton);
    }

    public void updateSyncInfo() {
        // Returns early when not attached, because getResources() and getString() need a context.
        if (!isAdded())
            return;

        String lastSyncString;
        // Shared static value; null means no sync has happened, and then the "not synchronized"
        // text is shown.
        Date lastSyncDate = EMPApplication.lastSyncTime;
        if (lastSyncDate != null) {
            // Medium date with a short time, formatted in the locale of the current configuration.
            lastSyncString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT, getResources().getConfiguration().locale).format(lastSyncDate);
        } else {
            lastSyncString = getString(R.string.not_synchronized);
        }

        // The date text, or the fallback, fills the settings_last_sync_info format string.
        syncInfo.setText(String.format(getString(R.string.settings_last_sync_info), lastSyncString));
    }

    /**
     * Updates the removeAddsButton text and behaviour.
     */
    public void updateRemoveAdsButton(final MainActivity activity) {
        // The button is null before onCreateView binds it and after unbind.
        if (removeAddsButton == null)
            return;

        // There are three states. A completed purchase leaves the button disabled. With an auth
        // token, a tap starts the purchase. With no token, a tap requests an account.
        if (activity.hasNoAdsPurchased()) {
            removeAddsButton.setText(R.string.iab_button_already);
            removeAddsButton.setEnabled(false);
        } else {
            if (activity.hasAuthTokenFlag()) {
                removeAddsButton.setText(R.string.purchase);
                removeAddsButton.setEnabled(true);
                removeAddsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRemoveAdsPurchase(activity);
                    }
                });
            } else {
                // One-shot handler: after requesting the account it disables the button and drops
                // itself, until a later call to this method sets the button up again.
                removeAddsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.requestAccount(true);

                        removeAddsButton.setText(R.string.iab_button_not_available);
                        removeAddsButton.setEnabled(false);
                        removeAddsButton.setOnClickListener(null);
                    }
                });
                removeAddsButton.setText(R.string.purchase);
                removeAddsButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXPORT_PICKER_REQUEST_CODE) {
            if (resultCode == MainActivity.RESULT_OK) {
                Uri folderUri = data.getData();
                // Creates the file inside the picked folder tree, named "easymenuplanner." plus a
                // year.month.day.weekday.hour.minute.second stamp and ".json". The US locale keeps
                // the weekday abbreviation independent of the device language.
                DocumentFile newFile = DocumentFile.fromTreeUri(getActivity(), folderUri).createFile(
                        "application/json",
                        "easymenuplanner." + new SimpleDateFormat("yyyy.MM.dd.E.HH.mm.ss", Locale.US).format(new Date()) + ".json");

                OutputStream output = null;
                try {
                    output = getActivity().getContentResolver().openOutputStream(newFile.getUri());
                    // getBytes() encodes with the platform default charset.
                    output.write(DataExporter.exportData((MainActivity) getActivity()).getBytes());
                    Toast.makeText(getContext(), R.string.file_successfully_written, Toast.LENGTH_LONG).show();
                    AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
                            "SettingsFragment", "manual backup", "file written");
                    Answers.getInstance().logCustom(new CustomEvent("Backup created"));

                } catch (IOException e) {
                    Toast.makeText(getContext(), R.string.backup_not_written, Toast.LENGTH_LONG).show();
                } finally {
                    // The stream is closed whether or not the write succeeded; a failure to close
                    // is ignored.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } else if (requestCode == IMPORT_PICKER_REQUEST_CODE) {
            if (resultCode == MainActivity.RESULT_OK) {
                Uri uri = data.getData();
                // Accepts only a URI path containing "easymenuplanner.", the prefix that export
                // gives its files.
                if (uri.getPath().contains("easymenuplanner.")) {
                    try {
                        // Data is imported before settings are applied. Any exception from
                        // reading, parsing, importing or applying produces the same "not valid
                        // file" toast.
                        ExportPOJO exportPOJO = DataExporter.parseExportJson(SettingsFragment.readStream(getActivity().getContentResolver().openInputStream(data.getData())));
                        DataExporter.importData(exportPOJO);
                        DataExporter.applyImportedSettings((MainActivity) getActivity(), exportPOJO);
                        Toast.makeText(getContext(), R.string.backup_successfully_restored, Toast.LENGTH_LONG).show();
                        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
                                "SettingsFragment", "manual backup", "backup restored");
                        Answers.getInstance().logCustom(new CustomEvent("Backup restored"));
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.backup_not_valid_file, Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(getContext(), R.string.backup_not_valid_file, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The superclass is called for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast comes before the try, and the activity is then handed this fragment through
            // onMainActivityReady.
            mainActivity = (MainActivity) context;
            try {
                ((MainActivity) context).onMainActivityReady(this);
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Bind butterknife
        unbinder = ButterKnife.bind(this, fragmentView);

        // ACTION_OPEN_DOCUMENT_TREE exists only from API 21 (Lollipop), so the backup controls are
        // hidden below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            (fragmentView.findViewById(R.id.manual_backup_label)).setVisibility(View.GONE);
            (fragmentView.findViewById(R.id.export_to_file_button)).setVisibility(View.GONE);
            (fragmentView.findViewById(R.id.import_from_file_button)).setVisibility(View.GONE);
        }

        // Array with the order of the day names according to the week start day
        final String[] daysOfWeek;
        List<String> week = Arrays.asList(new DateFormatSymbols().getWeekdays())
                .subList(1, 8);   // DateFormatSymbols start at 1. 0 is an empty string

        // Rotates left by firstDayOfWeek - 1. For example, with Monday (2) first, the list becomes
        // Monday through Sunday. The subList is a view, so the rotation reorders the backing array
        // in place.
        Collections.rotate(week, -(Calendar.getInstance().getFirstDayOfWeek() - 1));
        daysOfWeek = week.toArray(new String[week.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, daysOfWeek);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner position is set next from EMPApplication.weekStartDay, a Calendar day from 1
        // to 7.
        weekStartDaySpinner.setAdapter(adapter);

        // Set the selected value
        weekStartDaySpinner.setSelection((EMPApplication.weekStartDay -
                (Calendar.getInstance().getFirstDayOfWeek() - 1) - 1 + 7) % 7);

        // Position p maps to Calendar day p + firstDayOfWeek, wrapping past Saturday (7) to Sunday
        // (1), e.g. with Monday first, position 0 stores 2 and position 6 stores 1.
        weekStartDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The offset here must stay the inverse of the setSelection formula above, e.g.
                // weekStartDay 3 with Monday first selects (3 - 1 - 1 + 7) % 7 = 1.
                final int startingDayOfWeek = (position + Calendar.getInstance().getFirstDayOfWeek() - 1) % 7 + 1;
                ((EMPApplication) getActivity().getApplication()).setWeekStartDay(startingDayOfWeek);

                // Updates UI when something is selected
                ((MainActivity) getActivity()).loadWeekDays();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The switch is checked before its listener is attached, so this initial value does not
        // trigger setSyncEnabled.
        syncSwitch.setChecked(((EMPApplication) getActivity().getApplication()).syncEnabled);
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((EMPApplication) getActivity().getApplication()).setSyncEnabled(isChecked);
                // Rebuilds the menu and turns swiping on or off in MainActivity to match the new
                // sync state.
                getActivity().invalidateOptionsMenu();
                ((MainActivity) getActivity()).setSwipeEnabled(isChecked);
            }
        });

        // Fills in the last-sync text now that syncInfo is bound.
        updateSyncInfo();

        // Remove ADs button
        updateRemoveAdsButton((MainActivity) getActivity());

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder exists only once onCreateView has run.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics tracker
        if (getActivity() != null && getActivity().getApplication() != null) {
            AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(),
                    "SettingsFragment");
        }
    }

    @OnClick(R.id.export_to_file_button)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void selectDirForExport() {
        // Asks the user for a folder; the result returns with EXPORT_PICKER_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, EXPORT_PICKER_REQUEST_CODE);
    }

    @OnClick(R.id.import_from_file_button)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void selectFileForImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // The picker offers the JSON files that export writes, and octet-stream ones.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/octet-stream"});
        startActivityForResult(intent, IMPORT_PICKER_REQUEST_CODE);
    }

    /**
     * Reads the whole stream with the platform default charset. Every line ends in "\n", so line
     * endings are normalised and one newline follows the last line. An empty stream yields "".
     * Closing the reader also closes the stream.
     */
    public static String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    @OnClick(R.id.day_names_label)
    public void columnsClicked() {
        // A new dialog is built on each tap but shown only when no fragment tagged "dialog"
        // exists, so repeated taps open a single copy.
        AddItemDialog dialog = DialogFactory.createAddItemDialog();
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            dialog.show(getFragmentManager(), "dialog");
        }

        // Analytics tracker
        AnalyticsHelper.sendEvent(
                ((EMPApplication) mainActivity.getApplication()).getTracker(),
                "SettingsFragment", "open dialog", "edit course names");

    }

    /**
     * Starts the remove-ads purchase while the fragment is attached.
     * @param mainActivity The instance of the main activity
     */
    public void onMainActivityReady(final MainActivity mainActivity) {
        // Starts the purchase only while the fragment is attached to an activity.
        if (getActivity() != null) {
            startRemoveAdsPurchase(mainActivity);
        }
    }

    /**
     * The context must be a MainActivity, which runs the sync.
     */
    @OnClick(R.id.cloud_backup_sync_btn)
    public void cloudBackupSyncTapped() {
        ((MainActivity) getContext()).syncNow();
    }
}
