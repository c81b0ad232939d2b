/*
 * Static helpers that send hits to a given analytics Tracker: a screen view after setting the
 * tracker's screen name, or an event with a category, action and label.
 */
package com.jalvania.easymenuplanner.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

    public static void sendScreenView(Tracker tracker, String name) {
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
    
    public static void sendEvent(Tracker tracker, String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
