/*
 * Opens the dialog that edits a meal column's name and color when a row, its edit button or its
 * color button is clicked. onClick fills the text field and palette from the row's current views
 * and registers a ColorSelectListener, which writes each picked color into selectedColor.
 * RenameDialogShowListener then hooks the positive button to RenameConfirmListener, which reads
 * input, selectedColor and column from here and calls the adapter to save.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.jalvania.easymenuplanner.R;
import com.thebluealliance.spectrum.SpectrumPalette;

class ColumnRenameListener implements View.OnClickListener {

    final MealColumnAdapter adapter;
    final TextView nameView;
    final Button colorButton;
    final int column;
    /**
     * Zero until a swatch is tapped; RenameConfirmListener treats 0 as no color change.
     */
    public int selectedColor;

    ColumnRenameListener(MealColumnAdapter adapter, TextView nameView, Button colorButton, int column) {
        this.adapter = adapter;
        this.nameView = nameView;
        this.colorButton = colorButton;
        this.column = column;
    }

    @Override
    public void onClick(View view) {
        View dialogView = LayoutInflater.from(adapter.activity).inflate(R.layout.edit_course_name_view, null);
        ButterKnife.bind(this, dialogView);
        final EditText input = dialogView.findViewById(R.id.name_edit_text);
        input.setText(nameView.getText());

        SpectrumPalette sp = dialogView.findViewById(R.id.palette);
        Drawable drawable = colorButton.getBackground();
        // The cast relies on getView having set the background with setBackgroundColor, which
        // leaves a ColorDrawable.
        int color = ((ColorDrawable) drawable).getColor();
        sp.setSelectedColor(color);
        sp.setOnColorSelectedListener(new ColorSelectListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.yes, null);
        final AlertDialog dialog = builder.create();
        // The positive button gets its listener once shown, so an invalid name keeps the dialog open
        dialog.setOnShowListener(new RenameDialogShowListener(this, dialog, input));
        dialog.show();
    }
}
