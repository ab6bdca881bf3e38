package com.quavero.fbha;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, and reaches the page interface that a screen's web page calls.
 */
public class Screens {
    private static ActivityController<? extends Activity> last;

    /** Starts SplashActivity, then the screen it opens, which must be of the given class. */
    public static <T extends Activity> T start(Class<T> screen) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(splash, screen);
    }

    /** Starts the activity that the given one asked for, which must be of the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        last = controller;
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The device turns: the system makes the screen last started again, with its saved state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turn() {
        last.recreate();
        ShadowLooper.idleMainLooper();
        return (T) last.get();
    }

    /** The object that the screen's web view hands to its page as "Android". */
    @SuppressWarnings("unchecked")
    public static <I> I page(Activity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.xwalkview);
        return (I) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The last URL the screen's web view was asked to load, scripts included. */
    public static String lastLoaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.xwalkview)).getLastLoadedUrl();
    }
}
