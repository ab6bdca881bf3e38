/*
 * Opens the APP_MODE preferences without reading them, then hands off straight to
 * SwitchModeAction.goHome(true) without setting any layout.
 */
package com.quavero.fbha;

import android.app.Activity;
import android.os.Bundle;

import com.quavero.fbha.object.SwitchModeAction;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSharedPreferences("APP_MODE",MODE_PRIVATE);
        SwitchModeAction action = new SwitchModeAction(this);
        action.goHome(true);
    }
}
