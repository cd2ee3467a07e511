/*
 * Stand-in for Flutter's FlutterActivity, which no registry reached here serves. It is a plain
 * Activity so that MainActivity compiles and starts; it runs no Flutter engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
