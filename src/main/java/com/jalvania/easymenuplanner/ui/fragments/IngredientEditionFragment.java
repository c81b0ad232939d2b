/*
 * Shows each distinct ingredient name in a list and lets the user rename or delete it. The list is
 * reloaded from the database on each resume and handed to an IngredientAdapter. Tapping a row, or
 * the edit action, opens a rename dialog that saves the trimmed name, refills the list in place
 * and scrolls to the renamed item. Deletion goes through deleteIngredient, which can remove an
 * ingredient at once or defer it to a confirmation dialog whose listener removes it later.
 * showHelp chains three tap-target prompts, edit, remove and add, and then reports to the host
 * that the tutorial has ended.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.prompt.PromptAction;
import com.jalvania.easymenuplanner.ui.adapters.IngredientAdapter;
import com.jalvania.easymenuplanner.ui.adapters.ShoppingListAdapter;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;
import com.jalvania.easymenuplanner.util.Flags;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IngredientEditionFragment extends BaseListFragment {

    /**
     * Binding made for the most recent edit dialog view; each new dialog replaces it, and
     * onDestroyView releases whichever one is current.
     */
    private Unbinder unbinder;

    /**
     * The list instance given to the adapter in onResume; refreshAndScrollTo refills this same
     * instance instead of replacing it, so the adapter and this field stay in step.
     */
    private List<Ingredient> ingredients;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On API 11 and above, selection uses the multi-choice contextual action bar with a
        // fast-scroll thumb that is always shown; older versions fall back to a long-press context
        // menu that offers the same edit and remove actions on one row.
        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            enableMultiChoice(getListView());
            listView.setFastScrollAlwaysVisible(true);
        } else {
            registerContextMenu(getListView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Querying again on every resume, not once in onCreate, lets changes made elsewhere while
        // the fragment was paused show up when the user returns.
        ingredients = queryIngredients();
        if (getActivity() != null) {
            setListAdapter(new IngredientAdapter(getActivity(), ingredients));
        }
        // The application is cast to EMPApplication to reach its analytics tracker, so the screen
        // view is only sent while the fragment is attached.
        if (getActivity() != null && getActivity().getApplication() != null) {
            AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(),
                    "IngrEditionFragment");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }

        // The listener set in onViewCreated is cleared here, on the same API branch, so the list
        // no longer holds an anonymous class that refers back to this fragment once the view is
        // gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getListView().setMultiChoiceModeListener(null);
        } else {
            getListView().setOnCreateContextMenuListener(null);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        showEditDialog(position);
    }

    /**
     * GROUP BY name folds rows that share a name into one row, so two ingredients both called
     * "Salt" show as a single entry. The UPPER ordering sorts names without regard to case, and
     * refreshAndScrollTo's binary search depends on that order.
     */
    private List<Ingredient> queryIngredients() {
        return new Select().distinct()
                .from(Ingredient.class)
                .groupBy("name") // Only distinct values
                .orderBy("UPPER(name) ASC")
                .execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableMultiChoice(ListView listView) {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each handled action returns true so the event is consumed; any other item
                // returns false and is left to the system.
                switch (item.getItemId()) {
                    case R.id.action_edit: {
                        // The checked-positions array can also hold entries set to false for rows
                        // that were unchecked. indexOfValue(true) finds the first entry still
                        // checked; for example, {1:false, 4:true} gives index 1, and keyAt(1)
                        // gives position 4. Edit is only visible when exactly one row is checked,
                        // so that entry is the single selected row.
                        int checkedItemPosition = getListView().getCheckedItemPositions().
                                keyAt(getListView().getCheckedItemPositions().indexOfValue(true));
                        showEditDialog(checkedItemPosition);
                        mode.finish();
                        return true;
                    }
                    case R.id.action_remove: {
                        // mode.finish() runs right after this call and clears the list's checked
                        // state, which is why CheckedItemsDeleteListener keeps its own copy of the
                        // positions.
                        confirmDelete(getListView().getCheckedItemPositions());
                        mode.finish();
                        return true;
                    }
                    // Select all leaves the action mode open so the user can go on to remove or
                    // edit; each setItemChecked call triggers onItemCheckedStateChanged and
                    // updates the subtitle.
                    case R.id.action_select_all: {
                        selectAll();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.context, menu);
                // Set the context title
                mode.setTitle(getString(R.string.cab_title));
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Nothing to do here
            }

            private void selectAll() {
                for (int index = 0; index < getListView().getCount(); index++) {
                    getListView().setItemChecked(index, true);
                }
            }

            // Returning false means the menu was not changed here; visibility of the edit item is
            // handled in onItemCheckedStateChanged instead.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Update the subtitle in the CAB with the number of selected items
                int checkedCount = getListView().getCheckedItemCount();
                // The count is passed twice, once to choose the plural form and once as the format
                // argument, so 3 selected rows give the "other" form with 3 filled in.
                mode.setSubtitle(getResources().getQuantityString(R.plurals.cab_elements_selected,
                        checkedCount, checkedCount));

                // Show edit action when there is only 1 item selected
                mode.getMenu().findItem(R.id.action_edit).setVisible(checkedCount == 1);
            }
        });
    }

    /**
     * Only used below API 11; registering makes a long press call onCreateContextMenu and then
     * onContextItemSelected.
     */
    private void registerContextMenu(ListView listView) {
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context, menu);
        // Select all is not offered in the single item context menu.
        menu.findItem(R.id.action_select_all).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the adapter position of the row that was long-pressed, so both
        // actions work on exactly one row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_edit:
                showEditDialog(info.position);
                return true;
            case R.id.action_remove:
                // markHost is true because this is a single deletion; if it is deferred to the
                // forced-delete dialog, that dialog is the one that notifies the host.
                deleteIngredient(info.position, true);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * setAllCaps exists from API 14, which is why the call site checks the version before calling
     * this.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyAllCaps(View view) {
        TextView nameEditText = view.findViewById(R.id.name_edit_text);
        nameEditText.setAllCaps(true);
    }

    private void showEditDialog(int position) {
        // The position is an adapter position, taken from the row tap, the checked-position lookup
        // or the context-menu info.
        final Ingredient ingredient = ((IngredientAdapter) getListAdapter()).getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_item_view, null);

        // ButterKnife binds this fragment to the dialog's view, and unbinder keeps the result so
        // onDestroyView can release it.
        unbinder = ButterKnife.bind(this, dialogView);
        ((EditText) dialogView.findViewById(R.id.name_edit_text)).setText(ingredient.name);
        builder.setTitle(getString(R.string.dialog_edit_ingredient_title));
        builder.setView(dialogView);

        // Passing null here still makes the dialog create the positive button, so the listener
        // added after show() has a button to attach to.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialogBuilt = builder.create();

        // In order to be able to prevent the dialog from being closed we need to show it first and then override the
        // Positive button click listener. This listener was set when creating the dialog as an argument, but we pass
        // null and override it now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            applyAllCaps(dialogView);
        }
        dialogBuilt.show();
        dialogBuilt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = dialogBuilt.findViewById(R.id.name_edit_text);
                // Trimming first means a name of only spaces is rejected too: the toast appears
                // and the dialog stays open so the user can correct the text.
                if (editText.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
                } else {
                    // The stored name is trimmed, so "  Salt " is saved as "Salt", and the list
                    // then shows it in the order set by the query.
                    ingredient.name = editText.getText().toString().trim();
                    ingredient.saveAndMarkChanged();
                    Answers.getInstance().logCustom(new CustomEvent("Ingredient updated")
                            .putCustomAttribute("Ingredient name", ingredient.name));
                    // The dialog is dismissed before the list is reloaded, and the host is only
                    // told about the change after the saved data has been re-read.
                    if (dialogBuilt != null) {
                        dialogBuilt.dismiss();
                    }

                    refreshAndScrollTo(ingredient);
                    IngredientEditionFragment.this.host.onDataChanged("update ingredient");
                }
            }
        });
        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
                "IngrEditionFragment", "open dialog", "edit ingredient");
    }

    /**
     * Re-runs the same query and refills the shared list in place, then finds the row for the item
     * by name so the list can scroll to it. Because the search is by name, it matches the newly
     * loaded object even though it is not the same instance as item.
     */
    public void refreshAndScrollTo(Ingredient item) {
        ingredients.clear();
        ingredients.addAll(queryIngredients());
        ((IngredientAdapter) getListAdapter()).notifyDataSetChanged();
        // Only needed to get the index for list scroll
        int index = Collections.binarySearch(ingredients, item, new Comparator<Ingredient>() {
            @Override
            public int compare(Ingredient o1, Ingredient o2) {
                return o1.name.toUpperCase().compareTo(o2.name.toUpperCase());
            }
        });
        getListView().smoothScrollToPosition(index);
    }

    public void showHelp() {
        Answers.getInstance().logCustom(new CustomEvent("Help tapped")
                .putCustomAttribute("Section", "Ingredients"));
        // The actions are built in reverse order because each one must refer to the next: the edit
        // prompt leads to remove, remove leads to add, and add leads to onTutorialFinished.
        final PromptAction finishTutorialAction = new PromptAction(new Runnable() {
            @Override
            public void run() {
                IngredientEditionFragment.this.host.onTutorialFinished();
            }
        });
        final PromptAction startAddTutorialAction = new PromptAction(new Runnable() {
            @Override
            public void run() {
                showAddTutorial(finishTutorialAction, true, false);
            }
        });
        PromptAction startRemoveTutorialAction = new PromptAction(new Runnable() {
            @Override
            public void run() {
                showRemoveTutorial(startAddTutorialAction, true, false);
            }
        });
        // showAfterAction false makes the second argument to host.showPrompt true for each of the
        // three prompts in the chain.
        showEditTutorial(startRemoveTutorialAction, true, false);
    }

    /**
     * Runs the bulk deletion chosen from the action bar; the same listener is used for both
     * buttons, and only the positive one does anything.
     */
    private class CheckedItemsDeleteListener implements DialogInterface.OnClickListener {

        private SparseBooleanArray checkedPositions;

        public CheckedItemsDeleteListener(SparseBooleanArray checkedItemPositions) {
            // A copy is taken because finishing the action mode clears the list's checked state
            // right after the confirmation dialog opens.
            this.checkedPositions = checkedItemPositions.clone();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (Flags.debug) {
                    String message = "checkedItemPositions: " + checkedPositions;
                }
                // Stays true only if every checked ingredient was deleted at once; a single
                // deferred item makes it false for the rest of the loop.
                boolean allDeleted = true;
                try {
                    ActiveAndroid.beginTransaction();
                    boolean firstItem = true;
                    // Iterating in reverse order so removing an item doesn't shift the positions still to process.
                    for (int index = checkedPositions.size() - 1; index >= 0; index--) {
                        // Deferred items stay in the adapter until their dialog is confirmed, so
                        // only rows that are actually removed can shift later rows. Going
                        // downward, for example through positions 7, 5 and 2, each later lookup
                        // still points at the intended row.
                        int position = checkedPositions.keyAt(index);
                        if (checkedPositions.valueAt(index)) {
                            allDeleted = allDeleted & deleteIngredient(position, firstItem);
                            // Only the first deferred item, the highest position held for a
                            // force-delete dialog, gets markHost. At most one such dialog will
                            // notify the host.
                            if (firstItem && !allDeleted) {
                                // Once any item has been deferred, the remaining calls pass false.
                                // So if positions 7 and 2 both need confirmation, only the dialog
                                // for 7 carries markHost, and the host hears about the deletion
                                // from that dialog.
                                firstItem = false;
                            }
                        }
                    }
                    // The immediate deletions are committed together; removals confirmed later
                    // through ForcedDeleteListener run when their dialog button is pressed, after
                    // this transaction has ended.
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // If any item was deferred, the host is not notified here; it is left to the first
                // deferred item's dialog.
                if (allDeleted) {
                    IngredientEditionFragment.this.host.onIngredientsDeleted();
                }
            }
        }
    }

    private void confirmDelete(SparseBooleanArray checkedItemPositions) {
        DialogInterface.OnClickListener listener = new CheckedItemsDeleteListener(checkedItemPositions);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_delete_ingredients_confirmation);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, listener);
        builder.create().show();
        AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
                "IngrEditionFragment", "open dialog", "delete ingredient");
    }

    /**
     * Try to delete the ingredient in the position 'index'. If the item is part of a course, then its checked to see
     * if the course is not deleted. If that's the case, then removes all references to the deleted ingredient and
     * deletes it.
     *
     * @param index position of the ingredient in the list
     * @param markHost whether the host is notified when the deletion is forced from the confirmation dialog
     * @return true if the ingredient was deleted, false if the ingredient was not deleted (situation described above
     * when the ingredient is part of an active course)
     */
    private boolean deleteIngredient(int index, boolean markHost) {
        // Takes the context from the adapter, and this method both reads the ingredient by
        // position and removes it from the adapter, so the position must still match the current
        // adapter contents.
        IngredientAdapter adapter = ((IngredientAdapter) getListAdapter());
        final Context context = adapter.getContext();
        final Ingredient deletedIngredient = adapter.getItem(index);
        if (Flags.debug) {
            String message = "deletedIngredient: " + deletedIngredient;
        }
        // Finds every course link for this ingredient. An empty result means no course uses it,
        // and the ingredient is deleted directly in the else branch.
        List<CourseIngredient> courseIngredients = new Select().from(CourseIngredient.class)
                .where("ingredient = ?", deletedIngredient.getId()).execute();
        if (!courseIngredients.isEmpty()) {
            // Checks whether any linked course is still active, meaning its deleted flag is null
            // or 0. Links that only point at deleted courses do not block removal.
            boolean courseActiveExist = new Select().distinct()
                    .from(Course.class)
                    .innerJoin(CourseIngredient.class).on("CourseIngredients.course = Courses.Id")
                    .and("CourseIngredients.ingredient = ?", deletedIngredient.getId())
                    .where("(Courses.deleted is null OR Courses.deleted = 0)")
                    .exists();
            // With only deleted courses linked, the links and the ingredient are removed at once
            // and the method reports success.
            if (!courseActiveExist) {
                removeFromCourses(courseIngredients, deletedIngredient);
            } else {
                // An active course uses the ingredient, so deletion waits for the user. The
                // ingredient stays in the adapter and false is returned until the user confirms.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.courses_with_this_ingredient_exist,
                        deletedIngredient.name));
                builder.setPositiveButton(R.string.delete_it_anyway, new ForcedDeleteListener(courseIngredients,
                        deletedIngredient, markHost));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
                return false;
            }
        } else {
            deletedIngredient.deleteAndMarkChanged();
            Answers.getInstance().logCustom(new CustomEvent("Ingredient deleted")
                    .putCustomAttribute("Ingredient name", deletedIngredient.name));
            // Removing the item from the adapter updates the visible list without running the
            // query again.
            adapter.remove(deletedIngredient);
        }
        return true;
    }

    /**
     * Carries one deferred deletion from deleteIngredient until the user presses "delete it
     * anyway"; cancel has no listener, so the ingredient and its links are then left as they are.
     */
    private class ForcedDeleteListener implements DialogInterface.OnClickListener {

        private final List<CourseIngredient> courseIngredients;
        private final Ingredient deletedIngredient;
        /**
         * True for a single context-menu deletion and for the first deferred item of a bulk
         * deletion, so the host is told at most once per action.
         */
        private boolean markHost;

        public ForcedDeleteListener(List<CourseIngredient> courseIngredients, Ingredient deletedIngredient,
                                    boolean markHost) {
            this.courseIngredients = courseIngredients;
            this.deletedIngredient = deletedIngredient;
            this.markHost = markHost;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            removeFromCourses(courseIngredients, deletedIngredient);
            if (markHost) {
                IngredientEditionFragment.this.host.onIngredientsDeleted();
            }
        }
    }

    /**
     * Deletes every link to the ingredient, including links to active courses when reached through
     * ForcedDeleteListener, then takes the row out of the adapter and deletes the ingredient
     * itself.
     */
    private void removeFromCourses(List<CourseIngredient> courseIngredients, Ingredient deletedIngredient) {
        for (CourseIngredient courseIngredient : courseIngredients) {
            if (Flags.debug) {
                String message = "Removing ingredient assigned to course: " + courseIngredient;
            }
            courseIngredient.deleteAndMarkChanged();
        }
        ((IngredientAdapter) getListAdapter()).remove(deletedIngredient);
        deletedIngredient.deleteAndMarkChanged();
        Answers.getInstance().logCustom(new CustomEvent("Ingredient deleted")
                .putCustomAttribute("Ingredient name", deletedIngredient.name));
    }

    /**
     * Saves an ingredient of your own, the same way as the shopping list does.
     */
    public void addIngredient(Ingredient ingredient) {
        // Delegates to ShoppingListAdapter.saveOwnItem, so ingredients added here are stored
        // through the same code used for the shopping list.
        ShoppingListAdapter.saveOwnItem(ingredient);
    }

    public void showAddDialog() {
        final AddItemDialog dialogFragment = AddIngredientDialogFragment.newInstance();

        // The "dialog" tag check stops a second add dialog from being stacked on top when the
        // button is tapped again while one is showing.
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            dialogFragment.show(getFragmentManager(), "dialog");
        }
        AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
                "IngrEditionFragment", "open dialog", "add independent item to shoplist");
    }

    private void showAddTutorial(PromptAction promptAction, boolean canTouchOutside, boolean showAfterAction) {
        // These prompts run from callbacks on earlier prompts, so the fragment may have been
        // detached by then; host and resources are only used after this check.
        if (!isAdded()) {
            // Fragment is not attached anymore, don't proceed
            return;
        }
        // This prompt targets the floating action button and is the last in the chain started by
        // showHelp, which finishes the tutorial.
        MaterialTapTargetPrompt.Builder addTutorial = new MaterialTapTargetPrompt.Builder(host, R.style.MaterialTapTargetPromptTheme)
                .setTarget(R.id.floating_action_button)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(promptAction)
                .setPrimaryText(R.string.target_prompt_for_adding_independent_items_primary)
                .setSecondaryText(R.string.target_prompt_for_adding_independent_items_secondary)
                .setAutoDismiss(canTouchOutside);

        AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
                "IngrEditionFragment", "show tap target prompt", "adding independent item");
        host.showPrompt(addTutorial, !showAfterAction);
    }

    private void showEditTutorial(PromptAction promptAction, boolean canTouchOutside, boolean showAfterAction) {
        if (!isAdded()) {
            // Fragment is not attached anymore, don't proceed
            return;
        }
        // The edit and remove prompts use no view target: the focus point is at the right edge, at
        // the screen height minus the top and bottom insets, and its radius is zero.
        MaterialTapTargetPrompt.Builder editTutorial = new MaterialTapTargetPrompt.Builder(host, R.style.MaterialTapTargetPromptTheme)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(promptAction)
                .setPrimaryText(R.string.target_prompt_for_editing_ingredient_primary)
                .setSecondaryText(R.string.target_prompt_for_editing_ingredient_secondary)
                .setAutoDismiss(canTouchOutside)
                .setTarget(displayMetrics.widthPixels, displayMetrics.heightPixels - topInset - bottomInset)
                .setFocalRadius(0.0F);

        AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
                "IngrEditionFragment", "show tap target prompt", "editing ingredient");
        host.showPrompt(editTutorial, !showAfterAction);
    }

    private void showRemoveTutorial(PromptAction promptAction, boolean canTouchOutside, boolean showAfterAction) {
        if (!isAdded()) {
            // Fragment is not attached anymore, don't proceed
            return;
        }
        // Same layout as the edit prompt; its action goes on to the add prompt.
        MaterialTapTargetPrompt.Builder removeTutorial = new MaterialTapTargetPrompt.Builder(host, R.style.MaterialTapTargetPromptTheme)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(promptAction)
                .setPrimaryText(R.string.target_prompt_for_removing_ingredients_primary)
                .setSecondaryText(R.string.target_prompt_for_removing_ingredients_secondary)
                .setAutoDismiss(canTouchOutside)
                .setTarget(displayMetrics.widthPixels, displayMetrics.heightPixels - topInset - bottomInset)
                .setFocalRadius(0.0F);

        AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
                "IngrEditionFragment", "show tap target prompt", "selecting multiple ingredients");
        // The second argument is the inverse of showAfterAction, matching the other two prompts.
        host.showPrompt(removeTutorial, !showAfterAction);
    }
}
