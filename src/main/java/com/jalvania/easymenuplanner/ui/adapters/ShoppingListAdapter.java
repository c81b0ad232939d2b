package com.jalvania.easymenuplanner.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Ingredient;

import java.util.List;

/**
 * Shopping list rows: a ticked item is shown checked and struck through.
 */
public class ShoppingListAdapter extends ArrayAdapter<Ingredient> {

    public ShoppingListAdapter(Context context, List<Ingredient> ingredients) {
        super(context, android.R.layout.simple_list_item_multiple_choice, ingredients);
    }

    /**
     * Saves an item of one's own: the ingredient and its link with a null course.
     */
    public static void saveOwnItem(Ingredient ingredient) {
        ingredient.saveAndMarkChanged();
        new CourseIngredient(null, ingredient).saveAndMarkChanged();
    }

    public void addIngredient(Ingredient ingredient) {
        saveOwnItem(ingredient);
        reload();
    }

    public void updateIngredient(Ingredient ingredient) {
        ingredient.saveAndMarkChanged();
        reload();
    }

    public void removeIngredient(Ingredient ingredient) {
        List<CourseIngredient> links = new Select().from(CourseIngredient.class)
                .where("ingredient = ?", ingredient.getId()).execute();
        for (CourseIngredient link : links) {
            link.deleteAndMarkChanged();
        }
        ingredient.deleteAndMarkChanged();
        remove(ingredient);
    }

    /**
     * Reloads the list so that an added or renamed item takes its place in the list's order.
     */
    private void reload() {
        List<Ingredient> ingredients = Ingredient.loadPlannedIngredients();
        setNotifyOnChange(false);
        clear();
        addAll(ingredients);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        boolean checked = getItem(position).checked;
        view.setChecked(checked);
        view.setPaintFlags(checked ? view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        return view;
    }
}
