/*
 * Name page of the chamber wizard. onCreateView shows the stored name in a text field whose Done
 * key advances the wizard, and onLeave writes the trimmed entry back into the shared information.
 */
package com.welritor.IntellusControl.fragments.chamberWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;

/**
 * Wizard step 0: the chamber's name.
 */
public class ChamberWizardNameFragment extends BaseChamberWizardFragment {

    private EditText nameText;

    public static ChamberWizardNameFragment newInstance(ChamberConnectionInformation info) {
        ChamberWizardNameFragment fragment = new ChamberWizardNameFragment();
        fragment.connectionInformation = info;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_wizard_name, container, false);

        // With no information the field keeps its layout text, and onLeave later does nothing.
        nameText = setupTextField(v, R.id.text_chamber_name, connectionInformation != null ? connectionInformation.getName() : null);

        return v;
    }

    @Override
    public void onLeave() {
        if (connectionInformation != null && nameText != null) {
            // Writes every time it runs, so repeated calls store the same value and an unchanged
            // name is simply written again.
            connectionInformation.setName(enteredText(nameText.getText()));
        }
    }
}
