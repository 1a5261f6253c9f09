/*
 * Shows a chamber's stored connection information without editing it. onCreateView fills the name
 * and type, then picks the detail label and text by comparing the type with the storage type
 * constants. Nothing is written back, so the base class's empty onLeave stays in place.
 */
package com.welritor.IntellusControl.fragments.chamberWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConnectionInformation;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberManagementStorage;

/**
 * Read-only view of a stored chamber: name, type and connection details. Without information
 * (unknown or deleted chamber) the fields stay empty.
 */
public class ChamberSummaryFragment extends BaseChamberWizardFragment {

    public static ChamberSummaryFragment newInstance(ChamberConnectionInformation info) {
        ChamberSummaryFragment fragment = new ChamberSummaryFragment();
        fragment.connectionInformation = info;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_summary, container, false);

        TextView name = (TextView) v.findViewById(R.id.chamber_name);
        TextView type = (TextView) v.findViewById(R.id.chamber_type);
        TextView detailLabel = (TextView) v.findViewById(R.id.chamber_detail_label);
        TextView detail = (TextView) v.findViewById(R.id.chamber_detail);

        ChamberConnectionInformation info = connectionInformation;
        // Returns before any setText, so the views keep what the layout gives them.
        if (info == null) {
            return v;
        }

        name.setText(info.getName());
        type.setText(info.getType());

        // A type matching neither constant leaves the detail label and text as the layout has
        // them.
        if (ChamberManagementStorage.TYPE_WIRELESS.equals(info.getType())) {
            detailLabel.setText("Host");
            detail.setText(info.getAddress());
        } else if (ChamberManagementStorage.TYPE_BLUETOOTH.equals(info.getType())) {
            detailLabel.setText("Device");
            // A null address shows as empty text. With hardware name "Ctl" and address
            // "AA:BB:CC:DD:EE:FF" the detail reads "Ctl (AA:BB:CC:DD:EE:FF)"; without a name it
            // reads only the address.
            String address = (info.getAddress() == null) ? "" : info.getAddress();
            detail.setText(info.getHardwareName() == null ? address : info.getHardwareName() + " (" + address + ")");
        }

        return v;
    }
}
