/*
 * Declares two callbacks, each given a view and its integer position.
 */
package com.quavero.fbha.inf;

import android.view.View;

public interface ClickListener {

    // method define
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
