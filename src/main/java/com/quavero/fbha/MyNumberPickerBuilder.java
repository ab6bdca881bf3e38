/*
 * Adds an on/off switch to the number picker dialog and keeps its state in isFromBegin.
 * getFragment registers this builder as the create-view listener. onCreateViewUpdate then shows
 * the switch, sets it from the field and writes each toggle back, so isFromBegin() reports the
 * last choice, which is true until the user flips it.
 */
package com.quavero.fbha;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerCreateViewListener;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;

public class MyNumberPickerBuilder extends NumberPickerBuilder implements NumberPickerCreateViewListener {

    private boolean isFromBegin = true;

    public boolean isFromBegin() {
        return isFromBegin;
    }

    @Override
    protected NumberPickerDialogFragment getFragment() {
        NumberPickerDialogFragment fragment = super.getFragment();
        fragment.setOnCreateViewListener(this);
        return fragment;
    }

    @Override
    public void onCreateViewUpdate(View baseView) {
        SwitchCompat check =  (SwitchCompat)baseView.findViewById(R.id.from_which);
        // If the layout has no from_which view, nothing is shown and isFromBegin keeps its current
        // value.
        if(check!=null){
            check.setVisibility(View.VISIBLE);
            check.setChecked(isFromBegin);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isFromBegin=isChecked;
                }
            });
        }
    }
}
