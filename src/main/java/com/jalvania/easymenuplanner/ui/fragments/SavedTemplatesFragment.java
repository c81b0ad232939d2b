/*
 * Lists saved templates from SavedTemplate.loadDistinctNames and lets the user rename or delete
 * them, writing each change straight to the ActiveAndroid database with Update or Delete queries
 * matched on the template name. On Honeycomb and later a modal multi-choice action bar offers
 * edit, select-all and delete; below it a long-press context menu offers edit and remove; a plain
 * tap opens the rename dialog. Every rename or delete sets EMPApplication.lastLocalUpdate and
 * clears changesSynced. The templates field is reloaded on each resume, and refreshList refills it
 * after a rename before scrolling to the renamed row. showHelp chains two tap-target prompts, edit
 * then delete, before telling the host the tutorial is done.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.ui.prompt.PromptAction;
import com.jalvania.easymenuplanner.ui.adapters.SavedTemplatesAdapter;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;
import com.jalvania.easymenuplanner.util.Flags;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * A list fragment showing the saved templates, which can be renamed or deleted.
 */
public class SavedTemplatesFragment extends BaseListFragment {

	/**
	 * Null until the first onResume; reloaded there and handed to a new adapter, and cleared and
	 * refilled by refreshList, which also binary-searches it.
	 */
	private List<SavedTemplate> templates;
	/**
	 * Overwritten each time an edit dialog binds ButterKnife, so onDestroyView unbinds only the
	 * latest binding; stays null if no dialog was ever opened.
	 */
	private Unbinder unbinder;

	/**
	 * Used both on resume and after a rename, so the two paths always show the same query result.
	 */
	private List<SavedTemplate> loadTemplates() {
		return SavedTemplate.loadDistinctNames();
	}

	public SavedTemplatesFragment() {}

	/**
	 * The edit prompt's action starts the delete prompt, and the delete prompt's action calls
	 * host.onTutorialFinished, so the tutorial ends only after the second prompt.
	 */
	public void showHelp() {
		// Track event
		Answers.getInstance().logCustom(new CustomEvent("Help tapped")
				.putCustomAttribute("Section", "Templates"));

		final PromptAction closeAction = new PromptAction(new Runnable() {
			@Override public void run() {
				host.onTutorialFinished();
			}
		});
		showEditTapTarget(new PromptAction(new Runnable() {
			@Override public void run() {
				showDeleteTapTarget(closeAction, true, false);
			}
		}), true, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Inflated without a parent and added next to the list, so setEmptyView has a view in the
		// hierarchy to show when the adapter has no rows.
		View emptyView = host.getLayoutInflater().inflate(R.layout.saved_templates_list_empty, null);
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reached only from the long-press menu, which onViewCreated registers on versions below
		// Honeycomb; info.position is the row that was pressed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.action_edit:
				showEditDialog(info.position);
				return true;
			case R.id.action_remove:
				deleteTemplate(info.position);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context, menu);
		// The menu resource is shared with the action bar, but select-all means nothing for one
		// long-pressed row, so it is hidden.
		menu.findItem(R.id.action_select_all).setVisible(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (unbinder != null) {
			unbinder.unbind();
		}
		// Clears whichever listener onViewCreated installed for this same API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getListView().setMultiChoiceModeListener(null);
		} else {
			getListView().setOnCreateContextMenuListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume picks up changes made while the fragment was paused; the
		// getActivity check skips the adapter when the fragment is detached.
		templates = loadTemplates();
		if(getActivity() != null)setListAdapter(new SavedTemplatesAdapter(getActivity(), templates));
		if (getActivity() != null && 
				getActivity().getApplication() != null) {
			AnalyticsHelper.sendScreenView(((EMPApplication) getActivity().getApplication()).getTracker(), "TemplatesEditionFrg");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setFastScrollEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Multi-choice mode replaces the context menu on newer versions, so only one of the
			// two selection paths is ever active.
			enableMultiChoice(getListView());
			getListView().setFastScrollAlwaysVisible(true);
		} else {
			registerContextMenu(getListView());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableMultiChoice(ListView lv) {
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public boolean onActionItemClicked(ActionMode mode,
					MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_edit:
						// The checked-positions array can keep false entries for rows that were
						// unchecked, so indexOfValue(true) finds the checked entry and keyAt gives
						// its position; for example {2:false, 5:true} gives index 1 and position
						// 5. Edit is visible only with one checked row, so this is that row.
						showEditDialog(getListView().getCheckedItemPositions().keyAt(getListView().getCheckedItemPositions().indexOfValue(true)));
						mode.finish(); // Action picked, so close the CAB
						return true;
					case R.id.action_select_all:
						selectAll();
						return true;
					case R.id.action_remove:
						// The array is the list's own; DeleteConfirmListener copies it because
						// mode.finish() right after can clear the checks before the user confirms.
						confirmDelete(getListView().getCheckedItemPositions());
						mode.finish(); // Action picked, so close the CAB
						return true;
					default:
						return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context, menu);
				mode.setTitle(getString(R.string.cab_title));
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports the menu as unchanged; edit visibility is set in
				// onItemCheckedStateChanged instead.
				return false;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				// The count drives both the plural subtitle, for example 3 selects the quantity
				// string for 3, and whether edit is shown.
				int checkedCount = getListView().getCheckedItemCount();
				// Set the CAB subtitle according to total checked items
				mode.setSubtitle(getResources().getQuantityString(R.plurals.cab_elements_selected, checkedCount, checkedCount));

				// Show the edit action only when a single item is checked
				mode.getMenu().findItem(R.id.action_edit).setVisible(checkedCount == 1);
			}

			// Each setItemChecked call fires onItemCheckedStateChanged, so the subtitle and edit
			// visibility update; with two or more rows edit ends up hidden.
			private void selectAll() {
				for (int i = 0; i < getListView().getCount(); i++) {
					getListView().setItemChecked(i, true);
				}
			}

		});
	}

	/**
	 * position indexes the current adapter, so it must come from the list being shown now.
	 */
	private void showEditDialog(final int position) {
		final SavedTemplate template = ((SavedTemplatesAdapter) getListAdapter()).getItem(position);
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.simple_item_view, null);
		// Binds again for every dialog, replacing the previous unbinder.
		unbinder = ButterKnife.bind(this, dialogView);
		((EditText) dialogView.findViewById(R.id.name_edit_text)).setText(template.name);
		builder.setTitle(getString(R.string.dialog_edit_template_title));
		builder.setView(dialogView);

		// No listener here because the builder's handler would close the dialog on every click,
		// even with an empty name; the real handler is set after show(), once getButton returns
		// the button.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		final androidx.appcompat.app.AlertDialog dialog = builder.create();
		// setAllCaps exists only from Ice Cream Sandwich on, which is why applyAllCaps carries
		// that TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			applyAllCaps(dialogView);
		}

		dialog.show();

		dialog.getButton(
				DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String updatedName = ((EditText) dialog.findViewById(R.id.name_edit_text)).getText().toString().trim();
						// The name is trimmed first, so input such as three spaces is rejected
						// too, and the dialog stays open for another try.
						if (updatedName.length() == 0) {
							Toast.makeText(getActivity(), getString(R.string.empty_name_not_allowed), Toast.LENGTH_LONG).show();
							return;
						}
						// Matching on the old name renames every row that shares it, not just one
						// record.
						new Update(SavedTemplate.class)
								.set("name = ?", updatedName)
								.where("name = ?", template.name)
								.execute();
						EMPApplication.lastLocalUpdate = new Date();
						EMPApplication.changesSynced = false;

						// Track event
						Answers.getInstance().logCustom(new CustomEvent("Template updated")
								.putCustomAttribute("Template name", updatedName));

						if (dialog != null) {
							dialog.dismiss();
						}

						// The in-memory object takes the new name so refreshList can find it in
						// the reloaded list.
						template.name = updatedName;
						refreshList(template);
						host.onDataChanged("update templates");
					}
				});
		AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
				"TemplatesEditionFrg", "open dialog", "edit template");
	}

	private void registerContextMenu(ListView lv) {
		registerForContextMenu(lv);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps open the rename dialog directly, on every API level.
		showEditDialog(position);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void applyAllCaps(View layout) {
		TextView textEdit = layout.findViewById(R.id.name_edit_text);
		textEdit.setAllCaps(true);
	}

	/**
	 * binarySearch returns a correct index only when loadTemplates returns templates sorted
	 * ascending by upper-cased name, the order this comparator defines.
	 */
	private void refreshList(SavedTemplate template) {
		templates.clear();
		templates.addAll(loadTemplates());
		((SavedTemplatesAdapter)getListAdapter()).notifyDataSetChanged();

		Comparator<SavedTemplate> comparator = new Comparator<SavedTemplate>() {
			@Override public int compare(SavedTemplate savedTemplate, SavedTemplate other) {
				return savedTemplate.name.toUpperCase().compareTo(other.name.toUpperCase());
			}
		};

		final int position = Collections.binarySearch(templates, template, comparator);
		getListView().smoothScrollToPosition(position);
	}

	/**
	 * One listener serves both buttons; it acts only on the positive one, so "no" just closes the
	 * dialog.
	 */
	private void confirmDelete(SparseBooleanArray checkedItemPositions) {
		DeleteConfirmListener deleteConfirmListener = new DeleteConfirmListener(checkedItemPositions);
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_delete_templates_confirmation);
		builder.setPositiveButton(android.R.string.yes, deleteConfirmListener);
		builder.setNegativeButton(android.R.string.no, deleteConfirmListener);
		builder.create().show();
		AnalyticsHelper.sendEvent(((EMPApplication) getActivity().getApplication()).getTracker(),
				"TemplatesEditionFrg", "open dialog", "delete template");
	}

	private void showDeleteTapTarget(final PromptAction action, boolean canTouchOutside, boolean showAfterAction) {
		// Returns early when the fragment is detached, since host and the resources may be
		// unusable then.
		if (!isAdded()) return;
		// The prompt targets the point at full screen width and usable height (height minus both
		// insets) with zero focal radius; canTouchOutside sets auto-dismiss, and showAfterAction
		// is passed inverted to host.showPrompt.
		MaterialTapTargetPrompt.Builder target = new MaterialTapTargetPrompt.Builder(host, R.style.MaterialTapTargetPromptTheme)
				.setCaptureTouchEventOutsidePrompt(true)
				.setPromptStateChangeListener(action)
				.setPrimaryText(R.string.target_prompt_for_removing_templates_primary)
				.setSecondaryText(R.string.target_prompt_for_removing_templates_secondary)
				.setAutoDismiss(canTouchOutside)
				.setTarget(displayMetrics.widthPixels, displayMetrics.heightPixels - topInset - bottomInset)
				.setFocalRadius(0.0F);

		AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
				"TemplatesEditionFrg", "show tap target prompt", "selecting multiple templates");

		host.showPrompt(target, !showAfterAction);
	}

	/**
	 * Deletes every row with that name, then removes the entry from the adapter; it opens no
	 * transaction itself, so batch deletes rely on the caller's.
	 */
	private void deleteTemplate(int position) {
		SavedTemplatesAdapter adapter = (SavedTemplatesAdapter) getListAdapter();
		SavedTemplate template = adapter.getItem(position);
		if (Flags.debug) {
			String message = "deletedSavedTemplate: " + template;
		}

		new Delete().from(SavedTemplate.class)
				.where("name = ?", template.name)
				.execute();
		EMPApplication.lastLocalUpdate = new Date();
		EMPApplication.changesSynced = false;
		
		// Track event
		Answers.getInstance().logCustom(new CustomEvent("Template deleted")
				.putCustomAttribute("Template name", template.name));

		// Removing shifts every later position down by one, which is why batch deletion runs from
		// the highest position.
		adapter.remove(template);
	}

	/**
	 * Same as showDeleteTapTarget apart from texts and analytics label, including the early return
	 * when detached.
	 */
	private void showEditTapTarget(final PromptAction action, boolean canTouchOutside, boolean showAfterAction) {
		if (!isAdded()) return;
		MaterialTapTargetPrompt.Builder target = new MaterialTapTargetPrompt.Builder(host, R.style.MaterialTapTargetPromptTheme)
				.setCaptureTouchEventOutsidePrompt(true)
				.setPromptStateChangeListener(action)
				.setPrimaryText(R.string.target_prompt_for_adding_template_primary)
				.setSecondaryText(R.string.target_prompt_for_adding_template_secondary)
				.setAutoDismiss(canTouchOutside)
				.setTarget(displayMetrics.widthPixels, displayMetrics.heightPixels - topInset - bottomInset)
				.setFocalRadius(0.0F);

		AnalyticsHelper.sendEvent(((EMPApplication) host.getApplication()).getTracker(),
				"TemplatesEditionFrg", "show tap target prompt", "editing template");

		host.showPrompt(target, !showAfterAction);
	}

	private class DeleteConfirmListener implements DialogInterface.OnClickListener {
		private SparseBooleanArray checkedPositions;

		public DeleteConfirmListener(SparseBooleanArray checkedItemPositions) {
			// A copy, so later check changes on the list cannot change which rows this dialog
			// deletes.
			this.checkedPositions = checkedItemPositions.clone();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (Flags.debug) {
					String message = "checkedItemPositions: " + checkedPositions;
				}

				try {
					// All Delete queries commit together; if one throws, endTransaction runs
					// without setTransactionSuccessful and the database changes are rolled back.
					ActiveAndroid.beginTransaction();
					// Delete from the highest position down so the remaining positions stay valid
					for (int i = checkedPositions.size() - 1; i >= 0; i--) {
						// SparseBooleanArray keeps keys ascending, so counting down visits the
						// highest first: {1:true, 3:true} deletes 3 then 1. False entries are rows
						// checked and then unchecked, and are skipped.
						if (checkedPositions.valueAt(i)) {
							deleteTemplate(checkedPositions.keyAt(i));
						}
					}
					ActiveAndroid.setTransactionSuccessful();
				} finally {
					ActiveAndroid.endTransaction();
				}
			}
		}
	}
}
