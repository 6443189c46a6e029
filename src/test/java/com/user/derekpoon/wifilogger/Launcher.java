/*
 * Runs the whole app to look at it rather than to check it: it asserts nothing, prints page 1's
 * status rows one heading-and-value pair per line, and draws each page to a PNG under target.
 * Native graphics mode is what lets draw produce real pixels in the saved files.
 */
package com.user.derekpoon.wifilogger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app with Robolectric as its host: MainActivity, a few seconds of page 1's ticks, its
 * texts printed, then page 2 after a tap on List; each page's screen goes to target/pageN.png.
 * Not part of the test run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Each pair holds a heading view and its value view, printed joined on one line.
     */
    private static final int[][] STATUS_ROWS = {
            {R.id.textViewWifiStatusHeading1, R.id.textViewWifiStatusValue1},
            {R.id.textViewWifiStatusHeading2, R.id.textViewWifiStatusValue2},
            {R.id.textViewWifiStatusHeading3, R.id.textViewWifiStatusValue3},
            {R.id.textviewGPSStatusHeading1, R.id.textviewGPSStatusValue1},
            {R.id.textviewGPSStatusHeading2, R.id.textviewGPSStatusValue2},
            {R.id.textviewGPSStatusHeading3, R.id.textviewGPSStatusValue3}};

    @Test
    public void launch() throws IOException {
        Activity activity = Host.startApp().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int[] row : STATUS_ROWS) {
            // The empty string turns the first CharSequence into a String, so + joins text; two
            // CharSequences alone would not compile.
            System.out.println(((TextView) activity.findViewById(row[0])).getText() + ""
                    + ((TextView) activity.findViewById(row[1])).getText());
        }
        save(activity, "target/page1.png");

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        activity.findViewById(R.id.buttonList).performClick();
        // One second of main looper time lets the work posted by the tap run before the capture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(activity, "target/page2.png");
    }

    private static void save(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so save must come after setup has laid
        // the window out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
