/*
 * Manages the shopping-list home screen widget. onUpdate builds each widget's views: on Honeycomb
 * and later it binds the list to ShoppingListWidgetService, routes item taps back to this class as
 * "action" broadcasts, and opens MainActivity from the header. Older platforms get a static
 * layout. onReceive handles those taps by writing the ingredient's checked state to the database,
 * updating EMPApplication's static refresh fields and asking the list to reload. onEnabled and
 * onDisabled report the widget being added or removed to analytics, and to Answers when Fabric is
 * initialized.
 */
package com.jalvania.easymenuplanner.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.activeandroid.query.Update;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.util.AnalyticsHelper;
import com.jalvania.easymenuplanner.ui.MainActivity;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

/**
 * Implementation of AppWidgetProvider class to handle the management of the different widget's
 * events: load, creation, updates, clicks, etc.
 */
public class ShoppingListAppWidget extends AppWidgetProvider {

    public static String TAG = "ShoppingListAppWidget";

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        EMPApplication application = (EMPApplication) context.getApplicationContext();
        AnalyticsHelper.sendEvent(application.getTracker(), TAG,
                "widget callback called", "onDisabled");
        if (Fabric.isInitialized()) {
            Answers.getInstance().logCustom(new CustomEvent("Shopping List widget removed"));
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EMPApplication application = (EMPApplication) context.getApplicationContext();
        AnalyticsHelper.sendEvent(application.getTracker(), TAG,
                "widget callback called", "onEnabled");
        if (Fabric.isInitialized()) {
            Answers.getInstance().logCustom(new CustomEvent("Shopping List widget added"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager.getInstance(context);
        // This matches the action set on clickIntent in onUpdate. Other broadcasts skip this block
        // and reach super, which dispatches them to onUpdate, onEnabled and onDisabled.
        if (intent.getAction().equals("action")) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing id extra defaults to 0, and a missing checked extra defaults to false,
            // which writes 0.
            int ingr = intent.getIntExtra("ShoppingListAppWidget_extra_ingr_id", 0);
            // The column is written as an integer, so true becomes 1 and false becomes 0.
            int check = intent.getBooleanExtra("ShoppingListAppWidget_extra_ingr_checked", false) ?
                    1 : 0;
            // Runs an SQL UPDATE on the Ingredient table for the single row whose Id matches. If
            // no row matches, nothing changes.
            new Update(Ingredient.class)
                    .set("checked = ?", check)
                    .where("Id = ?", ingr)
                    .execute();
            // These are static fields, so the new values are seen by all code running in the
            // process.
            EMPApplication.lastLocalUpdate = new Date();
            EMPApplication.needsRefresh = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Makes the service's factory reload its data, so the tapped row redraws with its
                // new state.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId,
                        R.id.list_view);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    // Overridden method called when widget is created or updated. Here is where we set the
    // INTENT to the service of the widget to retrieve our data and populate the list.
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int n = appWidgetIds.length;
        // Each widget id gets its own RemoteViews and adapter.
        for (int i = 0; i < n; i++) {
            RemoteViews views;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Intent intent = new Intent(context, ShoppingListWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Extras are ignored when intents are compared, so turning the whole intent into
                // its data URI makes each widget's adapter intent distinct. Otherwise the system
                // could reuse one adapter for every widget.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                views = new RemoteViews(context.getPackageName(), R.layout.shopping_list_widget_layout);
                views.setRemoteAdapter(appWidgetIds[i], R.id.list_view, intent);
                views.setEmptyView(R.id.list_view, R.id.empty_view);

                // This is the template that each list item's fill-in intent is merged into when
                // the item is tapped.
                Intent clickIntent = new Intent(context, ShoppingListAppWidget.class);
                clickIntent.setAction("action");
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Gives each widget's template a different data URI, so PendingIntents that share
                // request code 0 don't collapse into one.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setPendingIntentTemplate(R.id.list_view, clickPI);

                Intent menuIntent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                // Zero means no specific ingredient.
                bundle.putInt("ShoppingListAppWidget_extra_ingr_id", 0);
                menuIntent.putExtras(bundle);
                // A time-based action makes this PendingIntent differ from earlier ones, so
                // FLAG_UPDATE_CURRENT does not overwrite another's extras.
                menuIntent.setAction(Long.toString(System.currentTimeMillis()));
                views.setOnClickPendingIntent(R.id.header, PendingIntent.getActivity(context, 0,
                        menuIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else { // Xml based Layout for layout purposes on platforms less than Android 3.0.
                views = new RemoteViews(context.getPackageName(),
                        R.layout.shopping_list_widget_layout_old_api);
            }
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
