/*
 * Builds a text-only fragment. makeDummy packs the message into the argument bundle, and
 * onCreateView inflates the one-line layout and copies the message into its text view.
 */
package com.welritor.IntellusControl.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;

/**
 * A read-only line of text placed among the pickers of a layout, e.g. the DLI channel. The message
 * lives in the arguments, so a recreated fragment shows the same text.
 */
public class DummyFragment extends Fragment {
    public static final String KEY_MESSAGE = "com.welritor.IntellusControl.fragments.DummyFragment.message";

    /**
     * The empty public constructor lets the fragment manager re-create the fragment; the arguments
     * then bring the message back.
     */
    public DummyFragment() {
        super();
    }

    public static DummyFragment makeDummy(String message) {
        DummyFragment fragment = new DummyFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dummy_section, container, false);
        TextView text = (TextView) view.findViewById(R.id.dummy_text);
        Bundle args = getArguments();
        // With no arguments or no message, for example a fragment made with the bare constructor,
        // the text keeps whatever the layout defines.
        if (args != null && args.getString(KEY_MESSAGE) != null) {
            text.setText(args.getString(KEY_MESSAGE));
        }
        return view;
    }
}
