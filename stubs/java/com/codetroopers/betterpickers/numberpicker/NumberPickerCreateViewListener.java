// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app.
package com.codetroopers.betterpickers.numberpicker;

import android.view.View;

/**
 * Told the view of a {@link NumberPickerDialogFragment} once it is created, so it can be adjusted.
 */
public interface NumberPickerCreateViewListener {
    void onCreateViewUpdate(View baseView);
}
