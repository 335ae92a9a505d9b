/*
 * Brings up an AccountService and a StreamingHost on loopback and points the app at the account
 * service through a system property. It then starts IntroActivity under Robolectric with native
 * graphics. Once the main looper drains, the window's decor view is drawn into a bitmap, saved as
 * a PNG, and its visible text is printed. Both servers are stopped in the finally block whatever
 * fails.
 */
package com.callalia.remotr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalia.remotr.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import standin.AccountService;
import standin.StreamingHost;

/**
 * Starts the app as its host would: the stand-in servers of stubs/, then IntroActivity under Robolectric.
 * Writes target/intro.png and prints the text of the visible views. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back for the property.
        AccountService account = new AccountService(new InetSocketAddress("127.0.0.1", 0), "stubs/data/accounts.json");
        account.start();
        System.setProperty("remotr.service.url", "http://127.0.0.1:" + account.getPort());
        StreamingHost host = new StreamingHost(8193, 1, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        host.start();
        try {
            IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
            // Runs the work posted to the main looper, so the screen is laid out and filled before
            // it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the quality value 100 has no effect
            // on lossless PNG output.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/intro.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root);
        } finally {
            host.stop();
            account.stop();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not shown is skipped together with all its
     * children. Every shown TextView, including subclasses such as buttons, prints its text when
     * that text is not empty.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
