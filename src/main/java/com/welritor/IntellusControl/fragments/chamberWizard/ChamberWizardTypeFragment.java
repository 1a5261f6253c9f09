/*
 * Type page. A spinner lists the type names passed to newInstance and preselects the stored type.
 * chooseType writes the selected type into the shared information; it runs from onCreateView, on
 * each selection and in onLeave alike.
 */
package com.welritor.IntellusControl.fragments.chamberWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;

import java.util.ArrayList;

/**
 * Wizard step 1: how the tablet connects to the chamber, one of the given type names.
 */
public class ChamberWizardTypeFragment extends BaseChamberWizardFragment {

    /**
     * Not kept in the arguments, so a page re-created by the system has an empty list and an empty
     * spinner.
     */
    private ArrayList<String> typeNames = new ArrayList<>();
    private Spinner typeSpinner;

    public static ChamberWizardTypeFragment newInstance(ChamberConnectionInformation info, ArrayList<String> typeNames) {
        ChamberWizardTypeFragment fragment = new ChamberWizardTypeFragment();
        fragment.connectionInformation = info;
        fragment.typeNames = typeNames;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_wizard_type, container, false);

        typeSpinner = (Spinner) v.findViewById(R.id.spinner_type);
        typeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.sequence_adapter_text, typeNames));

        // The stored type is preselected; a new chamber starts on the first type.
        if (connectionInformation != null && connectionInformation.getType() != null) {
            // A stored type that is not among the names stays unselected. The spinner then shows
            // the first entry, and chooseType writes that type in and clears the address.
            int position = typeNames.indexOf(connectionInformation.getType());
            if (position >= 0) {
                typeSpinner.setSelection(position);
            }
        }

        // The wizard reads the type on Next before the page is left, so the choice is written at
        // once.
        chooseType();
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection here after layout. chooseType
                // then finds the type unchanged and leaves the address alone.
                chooseType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    @Override
    public void onLeave() {
        chooseType();
    }

    /**
     * A different type makes the address and hardware name of the old type meaningless, so they
     * are dropped and the details page starts empty; an address left empty is refused on saving.
     */
    private void chooseType() {
        if (connectionInformation == null || typeSpinner == null) {
            return;
        }
        String type = (String) typeSpinner.getSelectedItem();
        // Comparing with the stored type makes repeated calls harmless: choosing the type already
        // stored keeps its address and hardware name.
        if (type != null && !type.equals(connectionInformation.getType())) {
            connectionInformation.setType(type);
            connectionInformation.setAddress("");
            connectionInformation.setHardwareName(null);
        }
    }
}
