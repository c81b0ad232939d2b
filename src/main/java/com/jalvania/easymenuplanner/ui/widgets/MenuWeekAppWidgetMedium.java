package com.jalvania.easymenuplanner.ui.widgets;

/**
 * Behaves exactly like the root package's MenuWeekAppWidgetMedium, but exists as its own widget
 * provider class.
 */
public class MenuWeekAppWidgetMedium extends com.jalvania.easymenuplanner.MenuWeekAppWidgetMedium {}
