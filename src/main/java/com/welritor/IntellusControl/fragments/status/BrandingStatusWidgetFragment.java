/*
 * Turns the generic image status tile into the branding tile. When no arguments were given, it
 * sets them to the small logo, the branding text and an empty third value, then swaps the tile's
 * background for the branding one.
 */
package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welritor.IntellusControl.R;

/**
 * The branding tile that generation 1 chambers show where later ones show LIMIT 2.
 */
public class BrandingStatusWidgetFragment extends ImageStatusWidgetFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments set by the caller are kept; the defaults are used only when there are none,
        // before the base class reads them.
        if (getArguments() == null) {
            setArguments(makeArguments(R.drawable.logo_percival_small, getString(R.string.status_percival_branding), ""));
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The background is replaced after the base class has inflated the view, so it overrides
        // whatever the base layout set.
        v.findViewById(R.id.status_widget_background_layout).setBackgroundResource(R.drawable.branding_widget_background);
        return v;
    }
}
