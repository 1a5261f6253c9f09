package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.graphing.GraphDataSet;
import com.welritor.IntellusControl.graphing.StatusGraphFragment;
import com.welritor.IntellusControl.utilities.MainActivityTileScalingUtility;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

/**
 * Graph Status Widget Fragment
 */
public class GraphStatusWidgetFragment extends Fragment {

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((BaseActivity) getActivity()).launchActivityByName("Graph");
        }
    };

    View.OnClickListener restrictedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((BaseActivity) getActivity()).openNavigationDrawer();
        }
    };

    /**
     * Called when fragment view is initially created.
     *
     * @param inflater          LayoutInflater to inflate the view
     * @param container         ViewGroup which holds the view
     * @param savedInstanceState
     *                          Bundle for restoring previous state
     * @return the created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_graph_status_widget, container, false);
        MainActivityTileScalingUtility scaler = new MainActivityTileScalingUtility(v, R.id.status_widget_background_layout);
        // The screen is split into five tiles that together use 90% of the width. For example, a
        // 1000 px screen gives tiles of 180 px.
        double tileWidth = (scaler.getScreenWidth() * .9 / 5.0);
        // The leftover 10% of the width is shared as five equal gaps. On a 1000 px screen that is
        // (1000 - 900) / 5 = 20 px.
        double padding = (scaler.getScreenWidth() - (5.0 * tileWidth)) / 5.0;
        // This tile spans two tile widths plus the gap between them: 2 * 180 + 20 = 380 px on a
        // 1000 px screen.
        scaler.setTileWidth((2.0 * tileWidth) + padding);
        // Two rows of tiles share 80% of the screen height.
        scaler.setTileHeight(.8 * scaler.getScreenHeight() / 2.0);

        ChamberConfiguration configuration = new ChamberConfiguration(getActivity());

        int securityLevel = configuration.getSecurity().getSecurityLevelForPassword(((BaseActivity)getActivity()).getApp().getPassword());
        // At security level 3 a tap opens the navigation drawer instead of launching the Graph
        // activity.
        if (securityLevel == 3) { // restricted level
            ((LinearLayout) v.findViewById(R.id.status_widget_main_layout)).setOnClickListener(restrictedClickListener);
        } else {
            ((LinearLayout) v.findViewById(R.id.status_widget_main_layout)).setOnClickListener(clickListener);
        }
        // Missing graph keys are filled in here, so the child graph always gets a data set and a
        // 24-hour flag.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        if (!arguments.containsKey("com.welritor.IntellusControl.graphing.graphFragment.data")) {
            // Add blank GraphDataSet
            arguments.putParcelable("com.welritor.IntellusControl.graphing.graphFragment.data", new GraphDataSet());
        }

        // Use 24 hour time.
        boolean is24Hour = ((BaseActivity)getActivity()).getApp().getUse24HourTime();
        // A value already in the arguments is kept, and the app setting is only the default.
        if (!arguments.containsKey("com.welritor.IntellusControl.graphing.graphFragment.is24Hour")) {
            arguments.putBoolean("com.welritor.IntellusControl.graphing.graphFragment.is24Hour", is24Hour);
        }

        // Does nothing on first-generation chambers, so no graph is built for them.
        setArgumentsPostCreate(arguments);

        // Hide the type label on first generation chambers
        if(configuration.getGeneration() == 1) {
            View graphType = v.findViewById(R.id.status_widget_type);
            if(graphType != null) {
                // INVISIBLE keeps the label's space in the layout, so the tile's size does not
                // change.
                graphType.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }

    /**
     * Sets the new argument bundle after the view is created.
     *
     * @param arguments The new arguments
     */
    public void setArgumentsPostCreate(Bundle arguments) {
        // Only second generation and later chambers build the graph
        ChamberConfiguration config = new ChamberConfiguration(getActivity());
        int generation = config.getGeneration();
        if (generation >= 2) {
            buildNewGraph(arguments);
        }
    }

    /**
     * Build a new graph
     *
     * @param arguments The arguments for the graph fragment
     */
    private void buildNewGraph(Bundle arguments) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        StatusGraphFragment graph = new StatusGraphFragment();
        graph.setArguments(arguments);
        // Replacing the fragment, rather than adding one, means that calling this again swaps out
        // the previous graph instead of stacking a second one.
        ft.replace(R.id.status_widget_graph, graph, "sixHourGraph");
        ft.commit();
    }
}
