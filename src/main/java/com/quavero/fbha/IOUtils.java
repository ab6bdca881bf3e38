package com.quavero.fbha;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utils for IO and UI helper operations.
 */
public class IOUtils {
    /**
     * MyFloatingActionButton copies this into a static constant when that class loads. It has to
     * be set before then, and later changes are not seen there.
     */
    public static float sDensity = 0;
    /**
     * Created on the thread that loads IOUtils, which needs a Looper, so first use must be on the
     * main thread.
     */
    private static Handler sHandler = new Handler();
    /**
     * Two minutes: 120 * 1000 ms.
     */
    public static final long TIMEOUT = 120 * 1000;

    /**
     * method to read all the data of a stream
     *
     * @param is Input stream data
     * @return Return all the bytes read from the stream
     * @throws IOException Throw an exception to where methods of this method have been called
     */
    public static byte[] readFully(InputStream is) throws IOException {
        // Reads until end of stream and holds everything in memory; the stream is left open.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        for (; ; ) {
            int numRead = is.read(buf);
            if (numRead == -1) {
                break;
            }

            baos.write(buf, 0, numRead);
        }

        return baos.toByteArray();
    }

    /**
     * method to parse a URL query string into its parameters
     *
     * @param query the query string to parse
     * @return return as Map the split value from the query string by operator "&" and "="
     * @throws UnsupportedEncodingException Throw an exception to where methods of this method have been called
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        // Keeps parameters in query order. A repeated name keeps its last value.
        final Map<String, String> query_pairs = new LinkedHashMap<>();
        final String[] pairs = query.split("&");

        int idx;
        for (String pair : pairs) {
            idx = pair.indexOf("=");
            // Skips pairs with no '=' or an empty name, such as "a" or "=b". "a=" maps a to "".
            if (idx <= 0 || idx >= pair.length()) {
                continue;
            }

            // URLDecoder also turns '+' into a space.
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }

        return query_pairs;
    }

    /**
     * Sends the error to the stack trace, logcat and Firebase Crash reporting.
     */
    public static void log(String tag, Exception e) {
        e.printStackTrace();
        Log.e(tag, "error with try catch", e);
        FirebaseCrash.report(e);
    }

    public static MaterialDialog showWaitingDialog(final Activity activity, int msg) {
        // The user cannot cancel this dialog, so the caller has to dismiss it.
        MaterialDialog materialDialog = new MaterialDialog.Builder(activity)
                .content(msg)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .cancelable(false)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface d) {
                        // Close the dialog and leave the screen if it is still showing after the timeout
                        sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (d instanceof MaterialDialog) {
                                        MaterialDialog materialDialog = (MaterialDialog) d;
                                        if (materialDialog.isShowing()) {
                                            materialDialog.dismiss();

                                            Toast.makeText(activity, R.string.not_complete, Toast.LENGTH_SHORT).show();

                                            // On timeout the screen is left as if back were
                                            // pressed.
                                            activity.onBackPressed();
                                        }
                                    }

                                    d.dismiss();
                                } catch (Exception e) {
                                    IOUtils.log("showWaitingDialog", e);
                                }
                            }
                        }, TIMEOUT);
                    }
                }).build();
        materialDialog.show();
        return materialDialog;
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // Check if no view has focus:
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // Nothing happens when no view has focus.
            if (view == null) {
                return;
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(
                        (null == view.getWindowToken()) ? null : view
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        } catch (Exception e) {
            IOUtils.log("hideKeyboard", e);
        }
    }
}
