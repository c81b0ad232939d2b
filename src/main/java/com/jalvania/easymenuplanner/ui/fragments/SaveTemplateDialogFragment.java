/*
 * Builds the save-as-template dialog and turns the current menu days into saved templates. The
 * days sit in a static list set by newInstance, and their dates are kept in the arguments so the
 * list can be reloaded after the process is restored. onCreateDialog inflates the name field and
 * installs a ShowListener, which wires the positive button to SaveClickListener. That listener, or
 * OverwriteClickListener after deleting the old rows, calls createTemplate.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.ui.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveTemplateDialogFragment extends AddItemDialog {

    private static List<Day> menuDays;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (menuDays == null) {
            // Restored in a new process: the days are loaded again by their dates.
            menuDays = new ArrayList<>();
            for (long date : getArguments().getLongArray("dates")) {
                menuDays.add(Day.loadByDate(new Date(date)));
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.save_as_template_view, null);
        ButterKnife.bind(this, dialogView);
        builder.setView(dialogView);
        // The listener is null here because the real handler is attached in ShowListener.onShow.
        // That way a click does not dismiss the dialog by itself, and an empty name can be
        // rejected while the dialog stays open.
        builder.setPositiveButton(android.R.string.yes, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // The same field is passed to ShowListener and read again by the save and overwrite
        // listeners.
        final EditText editText = dialogView.findViewById(R.id.name_edit_text);

        dialog.setOnShowListener(new ShowListener(this, dialog, editText));

        return dialog;
    }

    /**
     * menuDays is static, so the most recent call sets the days for every instance, and it must
     * run before createTemplate. The days' dates are also kept in the arguments, to load the days
     * again when the dialog is restored in a new process.
     */
    public static SaveTemplateDialogFragment newInstance(List<Day> menuDays) {
        SaveTemplateDialogFragment dialogFragment = new SaveTemplateDialogFragment();
        SaveTemplateDialogFragment.menuDays = menuDays;
        long[] dates = new long[menuDays.size()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = menuDays.get(i).date.getTime();
        }
        Bundle arguments = new Bundle();
        arguments.putLongArray("dates", dates);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    void createTemplate(String templateName) {
        // Writes one SavedTemplate row per day, all with the same name, so a three-day menu
        // becomes three rows. Each row gets its own new copy of the Day rather than the original.
        for (Day day : SaveTemplateDialogFragment.menuDays) {
            SavedTemplate template = new SavedTemplate();
            // Capitalizes only the first character, so "pasta week" becomes "Pasta week". This
            // needs a non-empty name, which SaveClickListener checks.
            template.name = templateName.substring(0, 1).toUpperCase() + templateName.substring(1);
            template.day = new Day();
            template.day.breakfast = day.breakfast;
            template.day.firstCourse = day.firstCourse;
            template.day.secondCourse = day.secondCourse;
            template.day.thirdCourse = day.thirdCourse;
            template.day.dinner = day.dinner;
            template.day.dinnerSecondCourse = day.dinnerSecondCourse;
            template.day.dinnerThirdCourse = day.dinnerThirdCourse;
            // The copied day is saved before the template that refers to it.
            template.day.saveAndMarkChanged();
            template.saveAndMarkChanged();
        }
        Answers.getInstance().logCustom(new CustomEvent("Template created")
                .putCustomAttribute("Template name", templateName));
        // Skips the interstitial when the fragment is no longer attached to an activity. This can
        // happen when an overwrite is confirmed after this dialog was dismissed.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showInterstitial("create templates");
        }
    }
}
