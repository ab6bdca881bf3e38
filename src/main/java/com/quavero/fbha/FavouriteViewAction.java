package com.quavero.fbha;

/**
 * Defines what exactly the favourite view will do
 */
public enum FavouriteViewAction {
    /**
     * What the favourite view does next, from a full reload to focusing or searching.
     */
    RELOAD, LOAD_WITH_PAGING, RELOAD_OR_ONLY_VIEW_LIST, FOCUS_ON, SEARCH_TEXT, ONLY_VIEW_LIST
}
