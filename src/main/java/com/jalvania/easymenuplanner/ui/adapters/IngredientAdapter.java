package com.jalvania.easymenuplanner.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalvania.easymenuplanner.model.Ingredient;

import java.util.List;

/**
 * Ingredient rows for the ingredients screen; the activated row layout shows the multi-choice
 * selection.
 */
public class IngredientAdapter extends ArrayAdapter<Ingredient> {

    public IngredientAdapter(Context context, List<Ingredient> ingredients) {
        super(context, android.R.layout.simple_list_item_activated_1, ingredients);
    }

    /**
     * Shows a new ingredient in the list's case-insensitive name order. Saving is left to the
     * caller.
     */
    public void addIngredient(Ingredient ingredient) {
        int index = 0;
        while (index < getCount()
                && getItem(index).name.toUpperCase().compareTo(ingredient.name.toUpperCase()) <= 0) {
            index++;
        }
        insert(ingredient, index);
    }
}
