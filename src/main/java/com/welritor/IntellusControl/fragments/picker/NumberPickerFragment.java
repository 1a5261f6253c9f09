/*
 * Concrete number picker: before delegating to the base class it names the layout to inflate, and
 * it binds that layout's label, text field, slider and unit views by id. A view that is missing,
 * or has an unexpected type, leaves its field null. The base class tolerates a null slider or
 * label, but attaches listeners to the text field without a null check.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.views.PercivalEditText;

public class NumberPickerFragment extends BaseNumberPickerFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before the base onCreateView runs, because that method inflates idLayout.
        this.idLayout = R.layout.fragment_number_picker;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Each view is checked by type before the cast, so a mismatched view is skipped instead of
     * throwing.
     */
    protected void setupUiFromView(View view) {
        View element = view.findViewById(R.id.param_label);
        if ((element != null) && (element instanceof TextView))
            this.mainLabel = (TextView)element;
        element = view.findViewById(R.id.param_picker);
        if ((element != null) && (element instanceof PercivalEditText))
            this.picker = (PercivalEditText)element;
        element = view.findViewById(R.id.param_slider);
        if ((element != null) && (element instanceof SeekBar))
            this.slider = (SeekBar)element;
        element = view.findViewById(R.id.param_unit);
        if ((element != null) && (element instanceof TextView))
            this.unitLabel = (TextView)element;
    }
}
