// Stand-in for the betterpickers library (com.codetroopers.betterpickers), which is not served in a
// form these callers fit; written from its callers in this app, on Android's own EditText.
package com.codetroopers.betterpickers.numberpicker;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.codetroopers.betterpickers.R;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Dialog to enter a number. Set refuses a number under the minimum (the field shows an error and the
 * dialog stays open); otherwise it hands the number to the activity, when that implements
 * {@link NumberPickerDialogHandlerV2}, and closes. Its view also holds a hidden switch with id
 * {@code from_which} that the {@link NumberPickerCreateViewListener} may show.
 */
public class NumberPickerDialogFragment extends DialogFragment {

    public interface NumberPickerDialogHandlerV2 {
        /**
         * @param reference  0: nothing here sets a reference
         * @param number     the whole part of the number
         * @param decimal    the fractional part, with the number's sign
         * @param isNegative whether the number is under zero
         * @param fullNumber the number as entered
         */
        void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber);
    }

    private NumberPickerCreateViewListener mCreateViewListener;
    private BigDecimal mMinNumber;

    public void setOnCreateViewListener(NumberPickerCreateViewListener listener) {
        mCreateViewListener = listener;
    }

    void setMinNumber(BigDecimal minNumber) {
        mMinNumber = minNumber;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.betterpickers_number_picker, container, false);
        final EditText numberText = (EditText) view.findViewById(R.id.betterpickers_number_text);
        view.findViewById(R.id.betterpickers_set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigDecimal fullNumber;
                try {
                    fullNumber = new BigDecimal(numberText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    fullNumber = null;
                }
                if (fullNumber == null) {
                    numberText.setError(getString(R.string.betterpickers_enter_number));
                    return;
                }
                if (mMinNumber != null && fullNumber.compareTo(mMinNumber) < 0) {
                    numberText.setError(getString(R.string.betterpickers_min_error, mMinNumber.toPlainString()));
                    return;
                }
                BigInteger number = fullNumber.toBigInteger();
                double decimal = fullNumber.subtract(new BigDecimal(number)).doubleValue();
                Activity activity = getActivity();
                if (activity instanceof NumberPickerDialogHandlerV2) {
                    ((NumberPickerDialogHandlerV2) activity).onDialogNumberSet(0, number, decimal,
                            fullNumber.signum() < 0, fullNumber);
                }
                dismiss();
            }
        });
        if (mCreateViewListener != null) {
            mCreateViewListener.onCreateViewUpdate(view);
        }
        return view;
    }
}
