/*
 * Host page. onCreateView shows the stored address in a text field, Done on the keyboard advances
 * the wizard, and onLeave stores the trimmed text as the chamber's address.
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
 * Wizard step 2 for a network ("Ethernet") chamber: the controller's host, an IP address or host
 * name without "http://", which is added when connecting.
 */
public class ChamberWizardWirelessDetailsFragment extends BaseChamberWizardFragment {

    private EditText hostText;

    public static ChamberWizardWirelessDetailsFragment newInstance(ChamberConnectionInformation info) {
        ChamberWizardWirelessDetailsFragment fragment = new ChamberWizardWirelessDetailsFragment();
        fragment.connectionInformation = info;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_wizard_wireless_details, container, false);

        // After a type change the information holds the empty address set by the type page, so the
        // field starts empty.
        hostText = setupTextField(v, R.id.chamber_host, connectionInformation != null ? connectionInformation.getAddress() : null);

        return v;
    }

    @Override
    public void onLeave() {
        if (connectionInformation != null && hostText != null) {
            connectionInformation.setAddress(enteredText(hostText.getText()));
        }
    }
}
