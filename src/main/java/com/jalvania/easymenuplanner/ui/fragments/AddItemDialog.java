package com.jalvania.easymenuplanner.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.adapters.MealColumnAdapter;

import java.util.Arrays;

/**
 * Base of the app's dialogs. By itself it is the columns dialog; subclasses build their own
 * dialog. Whatever a dialog changed shows on the week once it is dismissed.
 */
public class AddItemDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MealColumnAdapter adapter = new MealColumnAdapter(getActivity(), R.layout.meal_column_row,
                R.id.text1, Arrays.asList(WeekFragment.columnNames()));
        // Rows handle their own clicks, so no item listener: using a row keeps the dialog open.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.columns)
                .setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            Fragment currentFragment = ((MainActivity) getActivity()).getCurrentFragment();
            if (currentFragment instanceof WeekFragment) {
                ((WeekFragment) currentFragment).refresh();
            }
        }
    }
}
