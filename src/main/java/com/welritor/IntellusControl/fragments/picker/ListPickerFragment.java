/*
 * Lets the user pick one string from a spinner, with the list, the selection and the label taken
 * from Bundle arguments or saved state. setArgumentsPostCreate applies them and can be called
 * again later to reconfigure. Setting the adapter or the selection from code makes the spinner
 * fire a selection event later, so ignoreListener is raised to swallow exactly that one event.
 * SelectionListener reports only the remaining, user-made selections through valueChanged.
 */
package com.welritor.IntellusControl.fragments.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.utilities.KeyboardUtility;

import java.util.ArrayList;

public class ListPickerFragment extends BaseValueChangeFragment {
    private TextView label;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> list;

    private static final String TAG = "ListPickerFragment";
    private boolean ignoreListener = false;         // set true when the adapter or selection is set programmatically, so the resulting selection event is not reported
    private boolean spinnerFinishedInitialSet = false;

    private static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.picker.ListPickerFragment.";
    public static final String KEY_MAIN_LABEL = KEY_PREFIX + "mainLabel";
    public static final String KEY_SELECTED = KEY_PREFIX + "selected";
    public static final String KEY_LIST = KEY_PREFIX + "list";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_list_picker, container, false);
        this.label = (TextView)v.findViewById(R.id.param_label);
        this.spinner = (Spinner)v.findViewById(R.id.param_spinner);

        this.spinner.setOnItemSelectedListener(new SelectionListener());

        // Arguments are applied first, then saved state overrides them with the list and selection
        // that were last shown.
        setArgumentsPostCreate(getArguments());
        
        if (savedInstanceState != null)
            setArgumentsPostCreate(savedInstanceState);

        return v;
    }

    public void setArgumentsPostCreate (Bundle args) {
        // Called to post-configure an existing fragment with new arguments.
        if (args != null) {

            // A Bundle without a list keeps the current adapter, so later calls can change only
            // the selection or the label.
            if (args.getStringArrayList(KEY_LIST) != null) {
                this.list = args.getStringArrayList(KEY_LIST);
                this.adapter = new ArrayAdapter<>(getActivity(), R.layout.program_custom_spinner_text, this.list);
                this.spinner.setAdapter(this.adapter);
                // A non-empty new adapter fires onItemSelected at the next layout.
                if (!this.list.isEmpty())
                    this.ignoreListener = true;
            }

            String selectedItem = args.getString(KEY_SELECTED);
            if (selectedItem != null) {
                // Needs an adapter from this call or an earlier one; getPosition gives -1 for an
                // unknown item.
                int selectedID = this.adapter.getPosition(selectedItem);
                // setSelection to a different item fires onItemSelected later, and that event clears
                // this flag without reporting it.
                if (selectedID >= 0 && selectedID != this.spinner.getSelectedItemPosition())
                    this.ignoreListener = true;
                this.spinner.setSelection(selectedID);
            }

            String label = args.getString(KEY_MAIN_LABEL);
            if (label != null)
                this.label.setText(label);
        }
    }

    /**
     * Returns null before the view is created.
     */
    public String getSelectedItem() {
        if (this.spinner != null)
            return (String)this.spinner.getSelectedItem();
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys as the arguments, so onCreateView can apply it again with
        // setArgumentsPostCreate.
        outState.putString(KEY_SELECTED, getSelectedItem());
        outState.putStringArrayList(KEY_LIST, this.list);

        super.onSaveInstanceState(outState);
    }

    /**
     * Any of the three values may be null; setArgumentsPostCreate skips null values.
     */
    public static Bundle makeArgs(String mainLabel, String selectedItem, ArrayList<String> list) {
        Bundle args = new Bundle();
        args.putString(KEY_MAIN_LABEL, mainLabel);
        args.putString(KEY_SELECTED, selectedItem);
        args.putStringArrayList(KEY_LIST, list);
        return args;
    }

    // Provides easy way to identify an item selection from spinner
    class SelectionListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // The keyboard is hidden for every selection event, including ones caused by code.
            KeyboardUtility.hideSoftKeyboard(getActivity());
            // Each raised flag swallows one event and is cleared by it, so the next user selection
            // is reported.
            if (!ListPickerFragment.this.ignoreListener) {
                if (reportToListener)
                    valueChanged();
            }
            else
                ListPickerFragment.this.ignoreListener = false;
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

}
