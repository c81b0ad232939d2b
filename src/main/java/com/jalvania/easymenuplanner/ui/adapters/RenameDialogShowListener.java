/*
 * Attaches RenameConfirmListener to the dialog's positive button once the dialog is shown,
 * replacing the builder's default handling, which would dismiss on every click.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class RenameDialogShowListener implements DialogInterface.OnShowListener {

    final ColumnRenameListener columnListener;
    final AlertDialog dialog;
    final EditText input;

    RenameDialogShowListener(ColumnRenameListener columnListener, AlertDialog dialog, EditText input) {
        this.columnListener = columnListener;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton returns null until the dialog has been shown, which is why this runs in
        // onShow.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new RenameConfirmListener(this));
    }
}
