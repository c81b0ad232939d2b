/*
 * Attaches the save handler to the dialog's positive button once the dialog is shown, since
 * getButton only returns the button after that point. It holds the fragment, dialog and name field
 * that SaveClickListener and OverwriteClickListener reach through it.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class ShowListener implements DialogInterface.OnShowListener {

    final SaveTemplateDialogFragment fragment;
    final AlertDialog dialog;
    final EditText editText;

    ShowListener(SaveTemplateDialogFragment saveTemplateDialogFragment, AlertDialog dialog,
                 EditText editText) {
        this.fragment = saveTemplateDialogFragment;
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new SaveClickListener(this));
    }

}
