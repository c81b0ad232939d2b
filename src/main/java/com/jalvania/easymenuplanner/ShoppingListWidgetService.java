/*
 * Serves a shopping-list widget collection: for each binding intent it returns a
 * ShoppingListWidgetFactory built from the application context and that intent, which supplies the
 * list's item views.
 */
package com.jalvania.easymenuplanner;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import com.jalvania.easymenuplanner.ui.widgets.ShoppingListWidgetFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShoppingListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ShoppingListWidgetFactory(this.getApplicationContext(),
                intent);
    }
}
