/*
 * Serves as the app's Android entry activity, running Flutter's UI with FlutterActivity's default
 * behaviour unchanged.
 */
package com.tordenia.satbase

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
