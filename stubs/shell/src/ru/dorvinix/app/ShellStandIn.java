// Stand-in for the app's MainActivity (not the real one), used only while the real
// src/main/java/ru/dorvinix/app/MainActivity.java stays on the pom's exclude list because the
// classes it needs are not written yet. The care screens and CareReminders only name that class in
// intents; this empty activity lets them compile and run. The file has another name because the
// pom's "**/MainActivity.java" exclude would drop it too. Remove it with that exclude line.
package ru.dorvinix.app;

import android.app.Activity;

class MainActivity extends Activity {
}
