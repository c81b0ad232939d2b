/*
 * Shows a one-field dialog for adding an ingredient that is not linked to any course, and keeps
 * the dialog open until the name passes its checks. onCreateDialog builds the dialog with no
 * positive handler. Once the dialog is shown, AddIngredientShowListener puts
 * AddIngredientClickListener on the positive button, and that listener reaches the fragment,
 * dialog and name field through the show listener's fields. A valid new name becomes a capitalized
 * Ingredient. It goes to the shopping list adapter, or else to the ingredients fragment and its
 * adapter, and then the dialog closes.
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
import com.jalvania.easymenuplanner.ui.adapters.IngredientAdapter;
import com.jalvania.easymenuplanner.ui.adapters.ShoppingListAdapter;

public class AddIngredientDialogFragment extends AddItemDialog {

    public static AddIngredientDialogFragment newInstance() {
        return new AddIngredientDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated with a null parent because the AlertDialog gives it a container
        // once setView is called.
        final View dialogView = inflater.inflate(R.layout.simple_item_view, null);

        ButterKnife.bind(this, dialogView);

        // The positive button gets a null listener here. A listener given to the builder would
        // close the dialog on every click, even when the name is rejected, so the real handler is
        // attached after the dialog is shown.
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

        final EditText nameEdit = dialogView.findViewById(R.id.name_edit_text);

        // getButton returns the positive button only once the dialog is shown, so the click wiring
        // waits for the show listener.
        dialog.setOnShowListener(new AddIngredientShowListener(this, dialog, nameEdit));

        return dialog;
    }

    /**
     * Holds the fragment, dialog and name field so the nested click listener can reach all three
     * through its showListener reference.
     */
    class AddIngredientShowListener implements DialogInterface.OnShowListener {

        final AddIngredientDialogFragment fragment;
        final AlertDialog dialog;
        final EditText nameEdit;

        AddIngredientShowListener(AddIngredientDialogFragment fragment, AlertDialog dialog, EditText nameEdit) {
            this.fragment = fragment;
            this.dialog = dialog;
            this.nameEdit = nameEdit;
        }

        @Override
        public void onShow(final DialogInterface d) {
            // Replaces the button's default click handling. The new handler dismisses the dialog
            // only on success, so invalid input leaves it open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AddIngredientClickListener(AddIngredientShowListener.this));
        }

        class AddIngredientClickListener implements View.OnClickListener {

            final AddIngredientShowListener showListener;

            AddIngredientClickListener(AddIngredientShowListener showListener) {
                this.showListener = showListener;
            }

            @Override
            public void onClick(View v) {
                // The name is trimmed once here. A field that holds only whitespace counts as
                // empty.
                String name = showListener.nameEdit.getText().toString().trim();
                if (name.equals("TESTERROR")) {
                    throw new RuntimeException("Testing error");
                }
                if (name.trim().length() == 0) {
                    Toast.makeText(showListener.fragment.getActivity(), showListener.fragment.getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
                } else {
                    // Looks for an ingredient joined to a CourseIngredient whose course is null,
                    // comparing names in upper case. Only items outside any course count as
                    // duplicates. Example: typing " milk " matches a stored "Milk" and shows the
                    // exists message.
                    boolean elementExists = new Select()
                            .from(Ingredient.class)
                            .innerJoin(CourseIngredient.class).on("CourseIngredients.ingredient = Ingredients.Id AND CourseIngredients.course IS NULL")
                            .where("upper(Ingredients.name) = ?",
                                    showListener.nameEdit.getText().toString().trim().toUpperCase())
                            .exists();

                    if (elementExists) {
                        Toast.makeText(showListener.fragment.getActivity(), showListener.fragment.getString(R.string.element_exists, showListener.nameEdit.getText()), Toast.LENGTH_LONG).show();
                    } else {
                        // Capitalize ingredient name
                        Ingredient element = new Ingredient();
                        // name is not empty on this path, so substring(0, 1) cannot fail. "tomato"
                        // becomes "Tomato", and the rest of the name keeps its case.
                        element.name = name.substring(0, 1).toUpperCase() + name.substring(1);

                        // The shopping list fragment takes priority. Only when it is absent does
                        // the ingredients fragment get the item, both in its adapter and in the
                        // fragment itself. If neither fragment is present, the item is handed to
                        // neither, but the dialog still closes.
                        if (((MainActivity) showListener.fragment.getActivity()).getShoppingListFragment() != null)
                            ((ShoppingListAdapter) ((MainActivity) showListener.fragment.getActivity()).getShoppingListFragment().getAdapter()).addIngredient(element);
                        else if (((MainActivity) showListener.fragment.getActivity()).getIngredientsFragment() != null) {
                            ((IngredientAdapter) ((MainActivity) showListener.fragment.getActivity()).getIngredientsFragment().getAdapter()).addIngredient(element);
                            ((MainActivity) showListener.fragment.getActivity()).getIngredientsFragment().addIngredient(element);
                        }

                        // Reached only on success; every rejection above returns earlier and
                        // leaves the dialog open for correction.
                        if (dialog != null)
                            dialog.dismiss();
                    }
                }
            }
        }
    }
}
