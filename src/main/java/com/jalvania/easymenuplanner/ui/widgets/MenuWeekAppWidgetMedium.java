package com.jalvania.easymenuplanner.ui.widgets;

/**
 * Behaves exactly like MenuWeekAppWidgetSmall, but exists as its own widget provider class.
 */
public class MenuWeekAppWidgetMedium extends com.jalvania.easymenuplanner.MenuWeekAppWidgetMedium {}
