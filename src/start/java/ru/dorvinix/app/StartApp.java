package ru.dorvinix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would: MainActivity under Robolectric against the stand-in server
 * (see ./start). Saves what the first screen shows to target/first-screen.png (drawn where ./start
 * can turn on Robolectric's native graphics) and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first screen may wait for cookies and the server: let both settle.
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        View root = activity.getWindow().getDecorView();
        int width = 720, height = 1520;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/first-screen.png");
        try (FileOutputStream output = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("On screen:");
        print(root);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
