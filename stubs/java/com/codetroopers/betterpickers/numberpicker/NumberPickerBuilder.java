// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app.
package com.codetroopers.betterpickers.numberpicker;

import android.app.DialogFragment;
import android.app.FragmentManager;

import java.math.BigDecimal;

/**
 * Shows a {@link NumberPickerDialogFragment} with the style and minimum given here.
 */
public class NumberPickerBuilder {

    private static final String FRAG_TAG = "numberPickerDialogFragment";

    private FragmentManager mManager;
    private int mStyleResId;
    private BigDecimal mMinNumber;

    public NumberPickerBuilder setFragmentManager(FragmentManager manager) {
        mManager = manager;
        return this;
    }

    public NumberPickerBuilder setStyleResId(int styleResId) {
        mStyleResId = styleResId;
        return this;
    }

    /**
     * @param minNumber smallest number the dialog accepts, or null for no limit
     */
    public NumberPickerBuilder setMinNumber(BigDecimal minNumber) {
        mMinNumber = minNumber;
        return this;
    }

    /**
     * Shows a new dialog, made by {@link #getFragment()}, on the fragment manager.
     */
    public void show() {
        getFragment().show(mManager, FRAG_TAG);
    }

    /**
     * A new dialog with this builder's style and minimum.
     */
    protected NumberPickerDialogFragment getFragment() {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, mStyleResId);
        fragment.setMinNumber(mMinNumber);
        return fragment;
    }
}
