/*
 * Connects SettingsFragment to its inflated layout. The constructor fills the four view fields and
 * wires four clicks to the fragment's methods through ButterKnife's debouncing listener. Each
 * lookup is required and throws if its view is missing or has the wrong type. unbind nulls the
 * fields, removes the listeners and may run only once.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvania.easymenuplanner.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, which uses it as the guard against a second call.
   */
  private SettingsFragment target;

  /**
   * Click views are kept so that unbind can remove their listeners.
   */
  private View cloudBackupSyncButton;

  private View exportToFileButton;

  private View importFromFileButton;

  private View dayNamesLabel;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the error raised when the view is absent or of another
    // type.
    target.removeAddsButton = Utils.findRequiredViewAsType(source, R.id.remove_adds_button, "field 'removeAddsButton'", Button.class);
    target.weekStartDaySpinner = Utils.findRequiredViewAsType(source, R.id.week_start_day_spinner, "field 'weekStartDaySpinner'", Spinner.class);
    target.syncSwitch = Utils.findRequiredViewAsType(source, R.id.sync_switch, "field 'syncSwitch'", SwitchCompat.class);
    target.syncInfo = Utils.findRequiredViewAsType(source, R.id.sync_info, "field 'syncInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cloud_backup_sync_btn, "method 'cloudBackupSyncTapped'");
    cloudBackupSyncButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cloudBackupSyncTapped();
      }
    });
    view = Utils.findRequiredView(source, R.id.export_to_file_button, "method 'selectDirForExport'");
    exportToFileButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectDirForExport();
      }
    });
    view = Utils.findRequiredView(source, R.id.import_from_file_button, "method 'selectFileForImport'");
    importFromFileButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectFileForImport();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_names_label, "method 'columnsClicked'");
    dayNamesLabel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.columnsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.removeAddsButton = null;
    target.weekStartDaySpinner = null;
    target.syncSwitch = null;
    target.syncInfo = null;

    // Removing each listener drops its reference to the fragment, so a view that outlives the
    // fragment no longer holds it.
    cloudBackupSyncButton.setOnClickListener(null);
    cloudBackupSyncButton = null;
    exportToFileButton.setOnClickListener(null);
    exportToFileButton = null;
    importFromFileButton.setOnClickListener(null);
    importFromFileButton = null;
    dayNamesLabel.setOnClickListener(null);
    dayNamesLabel = null;
  }
}
