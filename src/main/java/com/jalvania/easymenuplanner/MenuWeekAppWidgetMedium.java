/*
 * Draws a home-screen widget with the week's menu, using weekday names, breakfasts, lunches,
 * dinners and meal visibility flags that the Flutter side stores in shared preferences. onUpdate
 * and onAppWidgetOptionsChanged each start a thread that posts a render to the main looper, and
 * that render calls updateWidgetViews. A resize first records the widget's height in cells in a
 * shared static map. updateWidgetViews builds a header and then one row per day when the widget is
 * at least two cells tall, or only the highlighted day otherwise, and hands the result to the
 * widget manager.
 */
package com.jalvania.easymenuplanner;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;
import androidx.core.content.ContextCompat;
import com.jalvania.easymenuplanner.ui.MainActivity;

public class MenuWeekAppWidgetMedium extends AppWidgetProvider {

    /**
     * Cell height per widget id, written on each resize and read before falling back to the
     * options; being static, it is shared by every instance of this provider in the process and is
     * lost when the process ends.
     */
    private static final SparseIntArray widgetSpans = new SparseIntArray();

    @TargetApi(16)
    protected static int calculateCellCount(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int widgetCellCount = (minWidgetHeight + 2) / 74;
        widgetCellCount = Math.max(widgetCellCount, 1);
        return widgetCellCount;
    }

    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        updateWidgetViews(context, appWidgetManager, appWidgetId);
    }

    /**
     * The handler is built on the calling worker thread but bound to the main looper, so the
     * render itself runs on the main thread.
     */
    private void scheduleRenderAfterResize(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        // Post the rendering to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> renderWidget(context, appWidgetManager, appWidgetId));
    }

    private void renderWidgetFromUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        updateWidgetViews(context, appWidgetManager, appWidgetId);
    }

    private void scheduleRenderFromUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        // Post the rendering to the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> renderWidgetFromUpdate(context, appWidgetManager, appWidgetId));
    }

    /**
     * Rebuilds the whole widget from preferences on every call; only the cached cell count carries
     * over from earlier calls.
     */
    void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean breakfastVisible = sharedPreferences.getBoolean("flutter.breakfastVisible", true);
        boolean lunchVisible = sharedPreferences.getBoolean("flutter.lunchVisible", true);
        boolean dinnerVisible = sharedPreferences.getBoolean("flutter.dinnerVisible", true);
        // Each list is split on '|' into at most seven entries, one per weekday index; because of
        // the limit, trailing empty entries are kept and any extra pipes stay inside the seventh
        // entry.
        String[] weekdayNames = sharedPreferences.getString("flutter.homeWidgetWeekdays", "").split("\\|", 7);
        String[] breakfastList = sharedPreferences.getString("flutter.homeWidgetBreakfasts", "").split("\\|", 7);
        String[] lunchList = sharedPreferences.getString("flutter.homeWidgetLunches", "").split("\\|", 7);
        String[] dinnerList = sharedPreferences.getString("flutter.homeWidgetDinners", "").split("\\|", 7);
        // Read as a long and narrowed to int; it picks both the emphasised row and the only row
        // drawn in a one-cell widget.
        int indexToHighlight = (int) sharedPreferences.getLong("flutter.indexToHighlight", 0);

        int widgetCellCount;
        if (widgetSpans.indexOfKey(appWidgetId) >= 0) {
            // Capped at 3, though below only one cell versus more than one matters.
            widgetCellCount = Math.min(3, widgetSpans.get(appWidgetId));
        } else {
            widgetCellCount = Math.min(3, calculateCellCount(context, appWidgetManager, appWidgetId));
        }

        int itemsToDraw, drawingStart, drawingEnd;

        // Two or more cells draw all seven days; one cell draws just the highlighted day, so an
        // indexToHighlight of 4 gives a loop over j = 4 only.
        if (widgetCellCount > 1) {
            itemsToDraw = 7;
            drawingStart = 0;
            drawingEnd = 7;
        } else {
            itemsToDraw = 1;
            drawingStart = indexToHighlight;
            drawingEnd = indexToHighlight+1;
        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.menu_week_app_widget);
        // On click widget, open MainActivity
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_IMMUTABLE stops the host from altering the intent, and request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across renders.
        views.setOnClickPendingIntent(R.id.linear_layout, pendingIntent);

        // Sized for the most rows possible; slots stay null when the loop stops early.
        RemoteViews[] rowViews = new RemoteViews[itemsToDraw];

        // Empties the container before the header and rows are appended, so it shows only what
        // this call adds.
        views.removeAllViews(R.id.linear_layout);
        RemoteViews headerView = new RemoteViews(context.getPackageName(), R.layout.menu_week_app_widget_header);
        // GONE rather than INVISIBLE, so a hidden meal's column takes no space in the header or in
        // any row.
        int breakfastVisibility = breakfastVisible ? View.VISIBLE : View.GONE;
        int lunchVisibility = lunchVisible ? View.VISIBLE : View.GONE;
        int dinnerVisibility = dinnerVisible ? View.VISIBLE : View.GONE;
        headerView.setViewVisibility(R.id.breakfast_header, breakfastVisibility);
        headerView.setViewVisibility(R.id.first_course_header, lunchVisibility);
        headerView.setViewVisibility(R.id.dinner_header, dinnerVisibility);
        views.addView(R.id.linear_layout, headerView);

        int i = 0;
        // i fills rowViews in order while j walks weekday positions; a highlight index outside
        // weekdayNames draws no row, leaving only the header.
        for (int j = drawingStart; j < drawingEnd; j++) {
            // Add row with the weekday name and menu info
            if(0 <= j && j < weekdayNames.length){
                rowViews[i] = new RemoteViews(context.getPackageName(), R.layout.menu_week_app_widget_row);
                String weekdayName = weekdayNames[j];
                if (null != weekdayName) {
                    rowViews[i].setTextViewText(R.id.week_day_name, weekdayName);
                    rowViews[i].setViewVisibility(R.id.card_view_breakfast, breakfastVisibility);
                    rowViews[i].setViewVisibility(R.id.card_view_lunch, lunchVisibility);
                    rowViews[i].setViewVisibility(R.id.card_view_dinner, dinnerVisibility);
                    // A hidden meal, or a meal list shorter than the weekday list, gets null text
                    // instead of an index error.
                    rowViews[i].setTextViewText(R.id.breakfast_text, breakfastVisible && breakfastList.length > j ? breakfastList[j] : null);
                    rowViews[i].setTextViewText(R.id.lunch_text, lunchVisible && lunchList.length > j ? lunchList[j] : null);
                    rowViews[i].setTextViewText(R.id.dinner_text, dinnerVisible && dinnerList.length > j ? dinnerList[j] : null);
                }
                // Colours the highlighted day's name dark gray; in one-cell mode the only row
                // drawn is that day.
                if (1 == itemsToDraw || j == indexToHighlight) {
                    rowViews[i].setTextColor(R.id.week_day_name, ContextCompat.getColor(context, R.color.dark_gray));
                }
                views.addView(R.id.linear_layout, rowViews[i]);
                i++;
            }
            else{
                // An index outside weekdayNames ends the rows here; the rows drawn so far are shown.
                break;
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Reads the size through the widget manager's stored options rather than newOptions, then
        // caches it so later onUpdate renders reuse it.
        int widgetCellCount = calculateCellCount(context, appWidgetManager, appWidgetId);
        widgetSpans.put(appWidgetId, widgetCellCount);
        new Thread(() -> scheduleRenderAfterResize(context, appWidgetManager, appWidgetId)).start();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id gets its own thread, which only posts the render, so all drawing happens on
            // the main thread.
            new Thread(() -> scheduleRenderFromUpdate(context, appWidgetManager, appWidgetId)).start();
        }
    }
}
