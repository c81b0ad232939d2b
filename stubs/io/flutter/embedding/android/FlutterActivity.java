package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's FlutterActivity: a plain Activity with no engine, so the other version's
 * MainActivity compiles and starts (an empty screen).
 */
public class FlutterActivity extends Activity {
}
