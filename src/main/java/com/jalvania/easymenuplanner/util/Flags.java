/*
 * Holds a process-wide debug switch, null until something assigns it.
 */
package com.jalvania.easymenuplanner.util;

public final class Flags {
    public static Boolean debug;
}
