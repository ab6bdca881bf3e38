/*
 * Declares one callback that receives a top, bottom, left or right position.
 */
package com.quavero.fbha.inf;

public interface DrawableClickListener {

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };

    // handle
    public void onClick(DrawablePosition target);
}
