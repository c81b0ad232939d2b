/*
 * Shows a two-item menu of actions, edit and delete, for one Ingredient. Choosing edit opens
 * EditIngredientDialogFragment for the same ingredient. Choosing delete opens a yes/no
 * confirmation, and both of its buttons go to RemoveIngredientListener, which removes the
 * ingredient from the shopping list adapter only on yes. The ingredient sits in a static field set
 * by newInstance and is reloaded from the arguments when that field is empty. Each choice also
 * sends an analytics event.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.adapters.ShoppingListAdapter;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;

public class IngredientOptionsDialogFragment extends AddItemDialog {

    /**
     * The ingredient is static and shared by every instance. The last newInstance call decides
     * which ingredient the actions use. Its id is also kept in the arguments, to load it again
     * when the dialog is restored in a new process.
     */
    private static Ingredient ingredient;

    public static IngredientOptionsDialogFragment newInstance(Ingredient i) {
        IngredientOptionsDialogFragment f = new IngredientOptionsDialogFragment();
        ingredient = i;
        Bundle arguments = new Bundle();
        // i must already be saved, because its Long id is unboxed into the arguments.
        arguments.putLong("ingredient", i.getId());
        f.setArguments(arguments);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ingredient is loaded by id only when the static field is empty.
        if (ingredient == null) {
            ingredient = Ingredient.load(Ingredient.class, getArguments().getLong("ingredient"));
        }
        // Item order matters: index 0 is edit and index 1 is delete, matching the switch cases
        // below.
        String[] list = {getActivity().getString(R.string.edit), getActivity().getString(R.string.delete)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        EditIngredientDialogFragment.newInstance(ingredient).show(getFragmentManager(), "dialog");
                        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(), "ShoppingListFragment", "open dialog", "edit independent item");
                        break;

                    case 1:
                        // One listener serves both confirmation buttons and checks which one was
                        // pressed.
                        RemoveIngredientListener listener = new RemoveIngredientListener((MainActivity) getActivity());
                        final AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(getActivity());
                        confirmationBuilder.setMessage(getString(R.string.dialog_delete_independent_ingredient_confirmation));
                        confirmationBuilder.setPositiveButton(android.R.string.yes, listener);
                        confirmationBuilder.setNegativeButton(android.R.string.no, listener);
                        confirmationBuilder.create().show();
                        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(), "ShoppingListFragment", "open dialog", "remove independent course");
                        break;
                }
            }
        });

        return builder.create();
    }

    /**
     * Reads the static ingredient when the button is pressed, not when the listener is created.
     */
    private final class RemoveIngredientListener implements DialogInterface.OnClickListener {
        private MainActivity activity;

        public RemoveIngredientListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Pressing no does nothing here, and the builder's button closes the confirmation
            // either way.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ((ShoppingListAdapter) activity.getShoppingListFragment().getAdapter()).removeIngredient(ingredient);
            }
        }
    }
}
