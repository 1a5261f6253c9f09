/*
 * Shows a labelled on/off switch whose label and starting state come from a bundle built by
 * makeArgs. Any saved instance state is applied on top of those arguments. Whenever the fragment
 * sets the switch itself, it raises ignoreListener, so those changes skip valueChanged while the
 * optional external listener still hears about them. A user toggle hides the soft keyboard, calls
 * valueChanged when the inherited reportToListener flag allows it, and then forwards the event to
 * the external listener.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;

public class OnOffPickerFragment extends BaseValueChangeFragment {
    private TextView label;
    private Switch mSwitch;
    public static final String KEY_MAIN_LABEL = "com.welritor.IntellusControl.fragments.OnOffPickerFragment.mainLabel";
    public static final String KEY_CHECKBOX_STATE = "com.welritor.IntellusControl.fragments.OnOffPickerFragment.checkboxState";
    /**
     * True only while the fragment itself calls setChecked, so that restored or initial states are
     * not reported through valueChanged.
     */
    private boolean ignoreListener = false;
    private OnCheckedChangeListener listener;
    public OnOffPickerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_on_off_picker, container, false);
        label = (TextView) view.findViewById(R.id.param_label);
        mSwitch = (Switch) view.findViewById(R.id.param_checkbox);
        mSwitch.setOnCheckedChangeListener(new ClickListener());

        // Must run after the findViewById calls, because it writes into label and mSwitch.
        setArgumentsPostCreate(getArguments());

        // A saved state is applied after the arguments, so it takes precedence over the
        // arguments' checkbox state.
        if (savedInstanceState != null) {
            boolean state = savedInstanceState.getBoolean(KEY_CHECKBOX_STATE,false);
            ignoreListener = true;
            mSwitch.setChecked(state);
            ignoreListener = false;
        }
        return view;
    }

    /**
     * Can be called again after creation to apply new arguments. A missing label leaves the
     * current text as it is, but a missing state key turns the switch off because the default is
     * false.
     */
    public void setArgumentsPostCreate(Bundle arguments) {
        if (arguments != null) {
            String mainLabel = arguments.getString(KEY_MAIN_LABEL);
            if (mainLabel != null) {
                label.setText(mainLabel);
            }

            boolean state = arguments.getBoolean(KEY_CHECKBOX_STATE, false);
            ignoreListener = true;
            mSwitch.setChecked(state);
            ignoreListener = false;
        }
    }

    public boolean isOn() {
        return mSwitch.isChecked();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_CHECKBOX_STATE, mSwitch.isChecked());
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener set here is called for every checked change, including the ones made by
     * setArgumentsPostCreate or a restore, unlike valueChanged.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public static Bundle makeArgs(String mainLabel, boolean state) {
        Bundle args = new Bundle();
        args.putString(OnOffPickerFragment.KEY_MAIN_LABEL, mainLabel);
        args.putBoolean(OnOffPickerFragment.KEY_CHECKBOX_STATE, state);
        return args;
    }

    public String getLabel() {
        return label.getText().toString();
    }

    private class ClickListener implements OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The keyboard is hidden on every change, whether it came from a toggle or from code.
            KeyboardUtility.hideSoftKeyboard(getActivity());

            // Programmatic changes, and any change while reportToListener is false, skip
            // valueChanged.
            if (!ignoreListener && reportToListener) {
                valueChanged();
            }

            if (listener != null) {
                listener.onCheckedChanged(buttonView, isChecked);
            }
        }

    }

}
