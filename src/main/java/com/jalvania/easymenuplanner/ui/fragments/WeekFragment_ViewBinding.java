/*
 * Connects WeekFragment to its inflated layout: the constructor looks up each view by id, stores
 * most of them in the fragment's fields, and attaches debouncing click listeners that call the
 * fragment's handler methods. The binding keeps its own references to the four clickable views so
 * that unbind can later detach their listeners. unbind is meant to run once after construction; it
 * nulls the fragment's view fields and removes the listeners, and a second call throws.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalvania.easymenuplanner.R;

public class WeekFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind call is detected.
   */
  private WeekFragment target;

  /**
   * Held apart from the fragment's prevWeekButton field so that unbind can still remove the
   * listener after that field has been cleared.
   */
  private View prevWeekButton_androidWidgetButton;

  private View todayButton_androidWidgetButton;

  private View nextWeekButton_androidWidgetButton;

  private View columnsView;

  public WeekFragment_ViewBinding(final WeekFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is absent from source, so the layout must contain every one
    // of these ids; the string names the field in that error.
    target.headers = Utils.findRequiredView(source, R.id.headers, "field 'headers'");
    target.tableRow1 = Utils.findRequiredViewAsType(source, R.id.day1, "field 'tableRow1'", TableRow.class);
    target.tableRow2 = Utils.findRequiredViewAsType(source, R.id.day2, "field 'tableRow2'", TableRow.class);
    target.tableRow3 = Utils.findRequiredViewAsType(source, R.id.day3, "field 'tableRow3'", TableRow.class);
    target.tableRow4 = Utils.findRequiredViewAsType(source, R.id.day4, "field 'tableRow4'", TableRow.class);
    target.tableRow5 = Utils.findRequiredViewAsType(source, R.id.day5, "field 'tableRow5'", TableRow.class);
    target.tableRow6 = Utils.findRequiredViewAsType(source, R.id.day6, "field 'tableRow6'", TableRow.class);
    target.tableRow7 = Utils.findRequiredViewAsType(source, R.id.day7, "field 'tableRow7'", TableRow.class);
    target.weekIndicatorTV = Utils.findRequiredViewAsType(source, R.id.weekIndicatorText, "field 'weekIndicatorTV'", TextView.class);
    // One lookup serves both the field and the click handler; castView then checks that the view
    // is a Button.
    view = Utils.findRequiredView(source, R.id.week_indicator_btn_prev, "field 'prevWeekButton' and method 'prevWeekClicked'");
    target.prevWeekButton = Utils.castView(view, R.id.week_indicator_btn_prev, "field 'prevWeekButton'", Button.class);
    prevWeekButton_androidWidgetButton = view;
    // The debouncing listener suppresses rapid repeated clicks, so one burst of taps does not
    // trigger the handler several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.prevWeekClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.week_indicator_btn_today, "field 'todayButton' and method 'todayClicked'");
    target.todayButton = Utils.castView(view, R.id.week_indicator_btn_today, "field 'todayButton'", Button.class);
    todayButton_androidWidgetButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.todayClicked();
      }
    });
    target.loadingPanel = Utils.findRequiredView(source, R.id.loading_indicator, "field 'loadingPanel'");
    // Optional lookup: scrollView stays null when this layout has no scrollViewInWeek, so callers
    // must null-check it.
    target.scrollView = Utils.findOptionalViewAsType(source, R.id.scrollViewInWeek, "field 'scrollView'", NestedScrollView.class);
    // The next-week button and the columns view have no field on the fragment, so only the binding
    // holds them, for use in unbind.
    view = Utils.findRequiredView(source, R.id.week_indicator_btn_next, "method 'nextWeekClicked'");
    nextWeekButton_androidWidgetButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextWeekClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.columns, "method 'columnsClicked'");
    columnsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.columnsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WeekFragment target = this.target;
    // Guard so unbind runs once; a second call throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headers = null;
    target.tableRow1 = null;
    target.tableRow2 = null;
    target.tableRow3 = null;
    target.tableRow4 = null;
    target.tableRow5 = null;
    target.tableRow6 = null;
    target.tableRow7 = null;
    target.weekIndicatorTV = null;
    target.prevWeekButton = null;
    target.todayButton = null;
    target.loadingPanel = null;
    target.scrollView = null;

    // Each listener captures target, so removing the listeners keeps the views from holding on to
    // the fragment.
    prevWeekButton_androidWidgetButton.setOnClickListener(null);
    prevWeekButton_androidWidgetButton = null;
    todayButton_androidWidgetButton.setOnClickListener(null);
    todayButton_androidWidgetButton = null;
    nextWeekButton_androidWidgetButton.setOnClickListener(null);
    nextWeekButton_androidWidgetButton = null;
    columnsView.setOnClickListener(null);
    columnsView = null;
  }
}
