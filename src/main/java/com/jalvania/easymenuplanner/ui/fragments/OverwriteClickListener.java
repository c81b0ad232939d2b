/*
 * Handles the confirm button of the overwrite prompt by deleting every saved template whose name
 * matches the typed name, ignoring case. It then saves the current days again under the new name
 * and shows a toast.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.SavedTemplate;

class OverwriteClickListener implements DialogInterface.OnClickListener {

    final SaveClickListener saveClickListener;
    final String name;
    final Context context;

    OverwriteClickListener(SaveClickListener saveClickListener, String name, Context context) {
        this.saveClickListener = saveClickListener;
        this.name = name;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Both sides are upper-cased, so typing "Pasta" replaces rows named "PASTA". Deleting
        // first matters because createTemplate adds rows without checking for the name.
        new Delete().from(SavedTemplate.class).where("upper(name) = ?", saveClickListener
                .showListener.editText.getText().toString().trim().toUpperCase()).execute();

        saveClickListener.showListener.fragment.createTemplate(name);

        Toast.makeText(context, R.string.template_updated, Toast.LENGTH_LONG).show();
    }
}
