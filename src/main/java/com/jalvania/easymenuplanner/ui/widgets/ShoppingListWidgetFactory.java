/*
 * Feeds a home-screen collection widget with the shopping list. The list is refilled from the
 * database in onDataSetChanged, and getCount, getViewAt and getItemId then read that in-memory
 * list by position. Each row shows the ingredient's name with a checked or unchecked icon, and a
 * tapped row sends back the ingredient id together with the opposite of its current checked state.
 */
package com.jalvania.easymenuplanner.ui.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.activeandroid.query.Select;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShoppingListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
  /**
   * List of ingredients of the shopping list
   */
  private final List<Ingredient> ingredients;
  /**
   * Context of the widget
   */
  private Context context = null;

  /**
   * @param context The widget's context.
   * @param intent  The Intent carrying the widget id.
   */
  public ShoppingListWidgetFactory(Context context, Intent intent) {
    this.context = context;
    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    ingredients = new ArrayList<>();
  }


  /**
   * @see android.widget.RemoteViewsService.RemoteViewsFactory#onCreate()
   */
  @Override
  public void onCreate() {
  }

  /**
   * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDestroy()
   */
  @Override
  public void onDestroy() {
  }

  /**
   * @see RemoteViewsService.RemoteViewsFactory#getCount()
   */
  @Override
  public int getCount() {
    return ingredients.size();
  }

  /**
   * Builds the row for the ingredient at the given position.
   */
  @Override
  public RemoteViews getViewAt(int position) {
    // A position beyond the current list returns the loading view instead of indexing past the
    // end.
    if (position >= getCount()) {
      return getLoadingView();
    }

    RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.shopping_list_widget_row_layout);
    // Both branches set all four visibilities so the row shows exactly one icon and one label,
    // whatever the layout's defaults are.
    if (ingredients.get(position).checked) {
      row.setViewVisibility(R.id.checked, View.VISIBLE);
      row.setViewVisibility(R.id.unchecked, View.GONE);
      row.setViewVisibility(R.id.text_checked, View.VISIBLE);
      row.setViewVisibility(R.id.text_unchecked, View.GONE);
      row.setTextViewText(R.id.text_checked, ingredients.get(position).name);
      // This replaces the label's paint flags with strike-through plus anti-aliasing, so checked
      // names appear crossed out.
      row.setInt(R.id.text_checked, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    } else {
      row.setViewVisibility(R.id.unchecked, View.VISIBLE);
      row.setViewVisibility(R.id.checked, View.GONE);
      row.setViewVisibility(R.id.text_unchecked, View.VISIBLE);
      row.setViewVisibility(R.id.text_checked, View.GONE);
      row.setTextViewText(R.id.text_unchecked, ingredients.get(position).name);
    }

    // The fill-in intent carries the ingredient id and the inverted flag, so tapping an unchecked
    // row asks for checked=true and tapping a checked row asks for false.
    Intent i = new Intent();
    Bundle extras = new Bundle();
    extras.putInt("ShoppingListAppWidget_extra_ingr_id", ingredients.get(position).getId().intValue());
    extras.putBoolean("ShoppingListAppWidget_extra_ingr_checked", !ingredients.get(position).checked);
    i.putExtras(extras);
    row.setOnClickFillInIntent(R.id.row, i);
    return row;
  }

  /**
   * Returning null lets the widget host use its default loading view.
   */
  @Override
  public RemoteViews getLoadingView() {
    return null;
  }

  /**
   * @see RemoteViewsService.RemoteViewsFactory#getViewTypeCount()
   */
  @Override
  public int getViewTypeCount() {
    // Checked and unchecked rows share one layout and differ only in visibility, so one view type
    // is enough.
    return 1;
  }

  /**
   * @see RemoteViewsService.RemoteViewsFactory#onDataSetChanged()
   */
  @Override
  public void onDataSetChanged() {
    // The list is cleared first so that ingredients no longer returned by the query disappear from
    // the widget.
    ingredients.clear();
    ingredients.addAll(loadIngredients());
  }

  /**
   * @see RemoteViewsService.RemoteViewsFactory#hasStableIds()
   */
  @Override
  public boolean hasStableIds() {
    // Ids are stable because getItemId returns the database id, not the position.
    return true;
  }

  /**
   * @see RemoteViewsService.RemoteViewsFactory#getItemId(int)
   */
  @Override
  public long getItemId(int position) {
    return ingredients.get(position).getId();
  }

  /**
   * The query returns each ingredient once. It keeps an ingredient if it belongs to a course
   * planned in any of the seven meal slots of a day dated today or later in local time, or if its
   * course link is null. Unchecked ingredients sort first, then dated before undated, then by
   * date, then by case-insensitive name. For example, an unchecked ingredient with no course comes
   * after the dated unchecked ones but before every checked one.
   */
  private List<Ingredient> loadIngredients() {
    return new Select("Ingredients.Id, Ingredients.name, Ingredients.checked")
            .distinct()
            .from(Ingredient.class)
            .join(CourseIngredient.class).on("CourseIngredients.ingredient = Ingredients.Id")
            .leftJoin(Day.class).on("(CourseIngredients.course = Days.firstCourse OR CourseIngredients.course = Days.secondCourse OR " +
                    "CourseIngredients.course = Days.thirdCourse OR CourseIngredients.course = Days.dinner OR " +
                    "CourseIngredients.course = Days.dinnerSecondCourse OR CourseIngredients.course = Days.dinnerThirdCourse OR " +
                    "CourseIngredients.course = Days.breakfast)")
            .where("date(substr(date,0,11),'unixepoch', 'localtime') >= date('now', 'localtime')")
            .or("CourseIngredients.Course is null")
            //'checked' goes before to show always the unchecked ingredients before the checked ones
            .orderBy("checked ASC, case when CourseIngredients.Course is null then 1 else 0 end," + "date ASC, UPPER (name) ASC").execute();
  }
}
