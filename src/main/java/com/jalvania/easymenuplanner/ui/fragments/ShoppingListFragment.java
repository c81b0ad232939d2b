package com.jalvania.easymenuplanner.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.adapters.ShoppingListAdapter;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;

/**
 * The ingredients of the planned courses from today on, followed by the items of one's own. A tap
 * ticks or unticks an item; a long tap on an item of one's own offers to edit or delete it.
 */
public class ShoppingListFragment extends BaseListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Ingredient ingredient = (Ingredient) getListAdapter().getItem(position);
                // Only items of one's own (linked with a null course) can be edited here.
                boolean ownItem = new Select().from(CourseIngredient.class)
                        .where("ingredient = ? AND course IS NULL", ingredient.getId())
                        .exists();
                if (ownItem) {
                    IngredientOptionsDialogFragment.newInstance(ingredient).show(getFragmentManager(), "dialog");
                }
                return ownItem;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            setListAdapter(new ShoppingListAdapter(getActivity(), Ingredient.loadPlannedIngredients()));
        }
        if (getActivity() != null && getActivity().getApplication() != null) {
            AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(),
                    "ShoppingListFragment");
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Ingredient ingredient = (Ingredient) getListAdapter().getItem(position);
        ingredient.checked = !ingredient.checked;
        ingredient.saveAndMarkChanged();
        ((ShoppingListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    public void showAddDialog() {
        // Skips a second add dialog while one tagged "dialog" is already present.
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            AddIngredientDialogFragment.newInstance().show(getFragmentManager(), "dialog");
        }
        AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
                "ShoppingListFragment", "open dialog", "add independent item to shoplist");
    }
}
