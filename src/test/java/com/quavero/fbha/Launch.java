/*
 * Boots the app as a user would and reports what the first real screen shows. The next intent
 * started by SplashActivity is read back, and the activity it names is built with that same
 * intent. The window is then laid out at a fixed 720×1280 so the printed views and the PNG written
 * from the drawn decor have a known size. Native graphics mode is set on the class so that drawing
 * produces real pixels.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's part on this host (Robolectric): starts SplashActivity, follows the screen it
 * opens, prints what that screen shows and writes its picture to target/screen.png.
 * Run by the README's start command; the plain test command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The target class is read from the intent rather than fixed, so whichever screen the
        // splash chooses is the one shown.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The started intent is passed on so the screen receives any extras the splash put on it.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Runs work the screen posted during setup, such as the web view's first load, before
        // anything is read.
        ShadowLooper.idleMainLooper();

        View decor = screen.getWindow().getDecorView();
        // Measured and laid out by hand at the bitmap's size so that draw fills exactly the
        // 720×1280 picture.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        TextView title = (TextView) screen.findViewById(R.id.title);
        WebView webView = (WebView) screen.findViewById(R.id.xwalkview);
        System.out.println("Screen:  " + screenClass.getSimpleName());
        // Falls back to the activity title when the layout has no title view.
        System.out.println("Title:   " + (title != null ? title.getText() : screen.getTitle()));
        System.out.println("Toolbar: " + (screen.findViewById(R.id.toolbar).isShown() ? "shown" : "hidden"));
        System.out.println("Web view loads: " + (webView != null ? webView.getUrl() : "-"));

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written relative to the working directory; the stream throws if target/ does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
