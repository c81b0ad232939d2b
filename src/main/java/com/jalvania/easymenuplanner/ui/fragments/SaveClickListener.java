/*
 * Checks and saves the name typed into the save-as-template dialog when its positive button is
 * clicked. An empty or blank name shows a toast and leaves the dialog open. A name already in use,
 * compared ignoring case and surrounding spaces, opens a confirmation dialog whose yes button
 * hands off to OverwriteClickListener. Any other name is saved at once through the fragment. In
 * both non-empty cases the name dialog is then closed.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.SavedTemplate;

class SaveClickListener implements View.OnClickListener {

    final ShowListener showListener;

    SaveClickListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {

        final String templateName = showListener.editText.getText().toString().trim();
        // Trimming first means "   " counts as empty. This guard also keeps createTemplate from
        // calling substring on an empty string.
        if (templateName.length() == 0) {
            Toast.makeText(showListener.fragment.getActivity(),
                    showListener.fragment.getString(R.string.empty_name_not_allowed),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            From query = new Select().from(SavedTemplate.class)
                    .where("upper(name) = ?",
                            showListener.editText.getText().toString().trim().toUpperCase());

            final Context context = showListener.fragment.getContext();

            if (query.exists()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(showListener.fragment.getString(R.string.element_exists,
                        showListener.editText.getText().toString())
                        + ". " + showListener.fragment.getString(R.string.confirm_overwrite));
                builder.setPositiveButton(android.R.string.yes, new OverwriteClickListener(
                        this, templateName, context));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();

            } else {

                showListener.fragment.createTemplate(templateName);
                Toast.makeText(context, R.string.template_saved, Toast.LENGTH_LONG).show();
            }

            // Dismissing here is needed because the button's automatic dismissal was bypassed. The
            // confirmation dialog is a separate dialog and stays on screen.
            if (showListener.dialog != null) {
                showListener.dialog.dismiss();
            }
        }
    }
}
