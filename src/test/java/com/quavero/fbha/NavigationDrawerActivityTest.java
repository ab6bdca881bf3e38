package com.quavero.fbha;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerActivityTest {

    @Test
    public void startShowsToolbarAndLoadsMessagesHome() {
        NavigationDrawerActivity screen = Screens.start(NavigationDrawerActivity.class);

        assertFalse(screen.isFinishing());
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(screen.getString(R.string.message_homes), Screens.lastLoaded(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.message_view).getVisibility());
    }
}
