/*
 * Handles the rename dialog's positive button: a blank name gets a toast and the dialog stays
 * open, otherwise the row is updated, saved through the adapter, the week view refreshed and the
 * dialog dismissed.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.ui.fragments.WeekFragment;

class RenameConfirmListener implements View.OnClickListener {

    final RenameDialogShowListener showListener;

    RenameConfirmListener(RenameDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        // Trimming applies only to this check, so whitespace-only names are refused while a name
        // like " Soup " is shown and saved with its spaces.
        if (showListener.input.getText().toString().trim().length() == 0) {
            Toast.makeText(showListener.columnListener.adapter.activity, showListener.columnListener.adapter.activity.getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
        } else {
            showListener.columnListener.nameView.setText(showListener.input.getText());

            // 0 means no swatch was tapped, so the button keeps its color and saveColumn skips the
            // color.
            if (showListener.columnListener.selectedColor != 0)
                showListener.columnListener.colorButton.setBackgroundColor(showListener.columnListener.selectedColor);

            showListener.columnListener.adapter.saveColumn(showListener.columnListener.column, showListener.input.getText().toString(), showListener.columnListener.selectedColor);
            // Only a WeekFragment currently on screen is refreshed to show the new name and color.
            final Fragment fragment = showListener.columnListener.adapter.activity.getCurrentFragment();
            if (fragment instanceof WeekFragment) {
                ((WeekFragment) fragment).refresh();
            }
            if (showListener.dialog != null)
                showListener.dialog.dismiss();
        }
    }
}
