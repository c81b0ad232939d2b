/*
 * Shows a one-field dialog that renames an Ingredient and passes the change to the shopping list
 * adapter. newInstance stores the ingredient in a static field and its id in the arguments.
 * onCreateDialog reloads the ingredient from that id only when the static field is empty, then
 * fills in the current name. As in the add dialog, the positive button is wired from
 * EditIngredientShowListener.onShow, so the dialog stays open while the name is blank or already
 * used by an ingredient outside any course.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.adapters.ShoppingListAdapter;

public class EditIngredientDialogFragment extends AddItemDialog {

    /**
     * The ingredient is static, so all instances edit whichever ingredient was passed last. Its id
     * is also kept in the arguments, to load it again when the dialog is restored in a new process.
     */
    static Ingredient ingredient;

    /**
     * element must already be saved, because its Long id is unboxed into the arguments.
     */
    public static EditIngredientDialogFragment newInstance(Ingredient element) {
        EditIngredientDialogFragment f = new EditIngredientDialogFragment();
        ingredient = element;
        Bundle arguments = new Bundle();
        arguments.putLong("ingredient", element.getId());
        f.setArguments(arguments);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The static field lasts as long as the process. If it is empty, the ingredient is loaded
        // again by the id in the arguments.
        if (ingredient == null) {
            ingredient = Ingredient.load(Ingredient.class, getArguments().getLong("ingredient"));
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(R.layout.simple_item_view, null);
        ButterKnife.bind(this, dialogView);

        final EditText nameEdit = dialogView.findViewById(R.id.name_edit_text);
        // Filled in so the user starts from the current name.
        nameEdit.setText(ingredient.name);

        builder.setView(dialogView)
                // Add action buttons
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // getButton works only once the dialog is shown, so the click handler is attached from the
        // show listener.
        dialog.setOnShowListener(new EditIngredientShowListener(this, dialog, nameEdit));

        return dialog;
    }

    /**
     * Carries the fragment, dialog and name field to the nested click listener.
     */
    class EditIngredientShowListener implements DialogInterface.OnShowListener {

        final EditIngredientDialogFragment fragment;
        final AlertDialog dialog;
        final EditText nameEdit;

        EditIngredientShowListener(EditIngredientDialogFragment fragment, AlertDialog dialog, EditText nameEdit) {
            this.fragment = fragment;
            this.dialog = dialog;
            this.nameEdit = nameEdit;
        }

        @Override
        public void onShow(final DialogInterface d) {
            // Overrides the default button handling, so a rejected name does not close the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new EditIngredientClickListener(EditIngredientShowListener.this));
        }

        class EditIngredientClickListener implements View.OnClickListener {

            final EditIngredientShowListener showListener;

            EditIngredientClickListener(EditIngredientShowListener showListener) {
                this.showListener = showListener;
            }

            @Override
            public void onClick(View v) {
                if (showListener.nameEdit.getText().toString().trim().length() == 0) {
                    Toast.makeText(showListener.fragment.getActivity(), showListener.fragment.getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
                } else {
                    // Same duplicate rule as the add dialog: only ingredients linked to a
                    // CourseIngredient with a null course are compared, ignoring case.
                    boolean elementExists = new Select()
                            .from(Ingredient.class)
                            .innerJoin(CourseIngredient.class).on("CourseIngredients.ingredient = Ingredients.Id AND CourseIngredients.course IS NULL")
                            .where("upper(name) = ?",
                                    showListener.nameEdit.getText().toString().trim().toUpperCase())
                            .exists();

                    if (elementExists) {
                        Toast.makeText(showListener.fragment.getActivity(), showListener.fragment.getString(R.string.element_exists, showListener.nameEdit.getText()), Toast.LENGTH_LONG).show();
                    } else {
                        // The new name is trimmed but not capitalized. The changed object is
                        // handed to the shopping list adapter, so the shopping list fragment must
                        // be present.
                        ingredient.name = showListener.nameEdit.getText().toString().trim();
                        ((ShoppingListAdapter)((MainActivity) showListener.fragment.getActivity()).getShoppingListFragment().getAdapter()).updateIngredient(ingredient);

                        // Closes only after a successful rename.
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }
            }
        }
    }
}
