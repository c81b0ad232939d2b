/*
 * Lets the widget's list get its rows from a ShoppingListWidgetFactory, built with the application
 * context and the widget's intent.
 */
package com.jalvania.easymenuplanner.ui.widgets;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShoppingListWidgetService extends RemoteViewsService {

    // Instantiates our "RemoteViewsFactory" and returns it.
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new ShoppingListWidgetFactory(this.getApplicationContext(), intent));
    }
}
