/*
 * A token-entry text view whose chips are Ingredient objects. Each chip is drawn by inflating the
 * ingredient_token layout and showing the ingredient's name. Free text that the user commits
 * becomes a new Ingredient whose first letter is upper-cased.
 */
package com.jalvania.easymenuplanner.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.tokenautocomplete.TokenCompleteTextView;

public class IngredientsCompletionView extends TokenCompleteTextView<Ingredient> {

    public IngredientsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Ingredient ingredient) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the layout's params resolve; with attachToRoot false the
        // chip view is returned unattached for the base class to place.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.ingredient_token, (ViewGroup) getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(ingredient.name);

        return view;
    }

    @Override
    protected Ingredient defaultObject(String s) {
        Ingredient i = new Ingredient();
        // Upper-cases only the first character, so "salt" becomes "Salt" and "olive Oil" becomes
        // "Olive Oil". The string must be non-empty, because substring(0, 1) throws on an empty
        // string.
        i.name = s.substring(0, 1).toUpperCase() + s.substring(1);
        return i;
    }
}
