package com.jalvivio.client.android.app.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.List;

/** A wheel of labels that the user turns to pick one; its value is the position of the label. */
public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the labels are picked, not typed
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /** Shows these labels, at least one, from the first to the last without wrapping round. */
    public void setLabels(List<String> labels) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(labels.size() - 1);
        setDisplayedValues(labels.toArray(new String[0]));
        setWrapSelectorWheel(false);
    }
}
