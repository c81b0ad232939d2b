package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Crashlytics' Answers (not served by any registry): logged events are kept in
 * memory instead of going out.
 */
public class Answers {
    private static final Answers instance = new Answers();
    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }

    /** The events logged so far, oldest first. */
    public synchronized List<CustomEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
