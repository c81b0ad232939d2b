/*
 * Binds the two text views of a saved-template list row into the ViewHolder's fields when
 * constructed, and clears them on unbind. Each lookup requires a view with the given id and type
 * to exist in the row.
 */
package com.jalvania.easymenuplanner.ui.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalvania.easymenuplanner.R;

public class SavedTemplatesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SavedTemplatesAdapter.ViewHolder target;

  public SavedTemplatesAdapter$ViewHolder_ViewBinding(SavedTemplatesAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.template_name, "field 'name'", TextView.class);
    target.coursesInTemplate = Utils.findRequiredViewAsType(source, R.id.courses_in_template, "field 'coursesInTemplate'", TextView.class);
  }

  @Override
  public void unbind() {
    SavedTemplatesAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already nulled and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.coursesInTemplate = null;
  }
}
