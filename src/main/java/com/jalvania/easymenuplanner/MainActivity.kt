/*
 * Android activity that hosts the Flutter UI entirely through FlutterActivity's inherited default
 * behavior.
 */
package com.jalvania.easymenuplanner

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
