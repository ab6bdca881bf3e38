/*
 * Declares two callbacks that hand over a Favourite, to edit it or view its content.
 */
package com.quavero.fbha.inf;

import com.quavero.fbha.Favourite;

public interface OnFavouriteListener {

    void onEditFavourite(Favourite favourite);
    void onViewFavouriteContent(Favourite favourite);
}
