/*
 * Shows the name the USB-connected chamber goes under and lets the user edit it. onCreateView
 * reads the stored name from ChamberConfiguration into the text field. storeName writes it back
 * both when the keyboard's Done action fires and whenever the fragment pauses, so an edit is kept
 * whichever comes first.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Chamber management while the tablet is connected to a controller by USB: there is nothing to
 * choose, only the name under which the USB chamber goes (ChamberConfiguration.USB_CHAMBER_NAME).
 */
public class ChamberManagementUSBLayoutFragment extends Fragment {

    private EditText displayName;
    private ChamberConfiguration config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_chamber_management_usb_layout, container, false);

        // A fresh ChamberConfiguration is made each time the view is built; storeName reads and
        // writes through this one.
        config = new ChamberConfiguration(getActivity());

        displayName = (EditText) v.findViewById(R.id.usb_display_name);
        displayName.setText(config.getParameter(ChamberConfiguration.USB_CHAMBER_NAME));

        displayName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. Any other action returns false, so the
                // platform's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    storeName();
                    KeyboardUtility.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing on pause keeps an edit the user typed but never confirmed with Done.
        storeName();
    }

    /**
     * A blank name is refused: the stored name is shown again.
     */
    private void storeName() {
        // Both fields are set only in onCreateView, so a pause before the view was ever built does
        // nothing.
        if (displayName == null || config == null) {
            return;
        }
        // Surrounding spaces are dropped before the check and the save, so " Lab 2 " is stored as
        // "Lab 2" and "   " counts as blank.
        String name = displayName.getText().toString().trim();
        if (name.isEmpty()) {
            displayName.setText(config.getParameter(ChamberConfiguration.USB_CHAMBER_NAME));
        } else {
            config.setParameter(ChamberConfiguration.USB_CHAMBER_NAME, name);
        }
    }
}
