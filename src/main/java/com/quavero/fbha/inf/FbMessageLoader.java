package com.quavero.fbha.inf;

/**
 * Loads messages from the given source string.
 */
public interface FbMessageLoader {

    // load by source
    void loadBy(String src);
}
