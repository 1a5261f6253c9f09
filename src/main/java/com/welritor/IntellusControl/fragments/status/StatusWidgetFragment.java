/*
 * Drives a tile that shows an icon, a current value, a units label, a set-point line and a type
 * caption. Its size comes from the screen dimensions. The same six keys are written by
 * makeArguments and saveState and read by setArgumentPostCreate, so a saved bundle can be fed
 * straight back in. On creation, the fragment arguments are applied first and any saved instance
 * state second. Setters called before the view exists are no-ops, except the current and set-point
 * values, which are kept and replayed in onActivityCreated. A tap opens the navigation drawer, and
 * a long press goes to whatever listener a subclass has put in longClickListener.
 */
package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.activities.BaseActivity;
import com.welritor.IntellusControl.utilities.MainActivityTileScalingUtility;

import java.util.Locale;

public class StatusWidgetFragment extends Fragment {

    protected static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.StatusWidgetFragment.";

    public static final String KEY_ICON = KEY_PREFIX + "icon";
    public static final String KEY_CURRENT_VALUE = KEY_PREFIX + "currentValue";
    public static final String KEY_UNITS_LABEL = KEY_PREFIX + "unitsLabel";
    public static final String KEY_TARGET_VALUE = KEY_PREFIX + "targetValue";
    public static final String KEY_TYPE = KEY_PREFIX + "type";
    public static final String KEY_ENABLED = KEY_PREFIX + "enabled";

    private static final String SET_POINT_PREFIX = "SP: ";

    protected ImageView icon;
    protected TextView currentValue;
    protected TextView unitsLabel;
    protected TextView targetValue;
    protected TextView type;

    private LinearLayout mainLayout;

    private String currentValueString;
    private String setPointValueString;
    private String targetString;
    private int imageViewResource;
    private boolean enabled = true;

    protected MainActivityTileScalingUtility scalingUtility;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_status_widget, container, false);

        scalingUtility = new MainActivityTileScalingUtility(view, R.id.status_widget_background_layout);
        // Five tiles fit across 90% of the width and two rows fit in 80% of the height. A 1280 by
        // 800 screen gives tiles of 230.4 by 320.
        scalingUtility.setTileWidth(scalingUtility.getScreenWidth() * 0.9 / 5.0);
        scalingUtility.setTileHeight(scalingUtility.getScreenHeight() * 0.8 / 2.0);
        icon = (ImageView) view.findViewById(R.id.status_widget_icon);
        currentValue = (TextView) view.findViewById(R.id.status_widget_current_value);
        currentValue.setTextSize((float)(scalingUtility.getTileWidth()*0.25/scalingUtility.getDensity()));
        
        try {
        unitsLabel = (TextView) view.findViewById(R.id.status_widget_units_label);
        unitsLabel.setTextSize((float)(scalingUtility.getTileWidth()*0.25/scalingUtility.getDensity()));
        } catch (Throwable e) {Log.e("StatusWidget", "WTF", e); }
        targetValue = (TextView) view.findViewById(R.id.status_widget_target_value);
        targetValue.setTextSize((float)(scalingUtility.getTileWidth()*0.125/scalingUtility.getDensity()));
        type = (TextView) view.findViewById(R.id.status_widget_type);

        mainLayout = (LinearLayout) view.findViewById(R.id.status_widget_background_layout);

        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.status_widget_main_layout);
        topLayout.setOnClickListener(clickListener);
        // A long press goes to the listener that a subclass sets, before or after this runs.
        topLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener set, the press is not consumed, so the view's default
                // long-press handling goes ahead.
                return longClickListener != null && longClickListener.onLongClick(v);
            }
        });

        Bundle args = getArguments();
        //These set up the values for the fragment in case the fragment is restored with all the saved preferences from before.
        //Saved state is preferred over passed in arguments.
        setArgumentPostCreate(args);
        // Any key present in the saved state overwrites the value taken from the arguments. The
        // enabled flag defaults to true whenever a bundle is given, so a saved bundle always
        // resets it.
        setArgumentPostCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These values may have been set before the views existed. Replaying them here puts them
        // on screen, and the set point gains its "SP: " prefix again.
        if (setPointValueString != null) {
            setSetPointValue(setPointValueString);
        }
        if (currentValueString != null) {
            setCurrentValue(currentValueString);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false without reading anything when the views are not inflated yet. Otherwise it
     * applies the bundle (a null bundle changes nothing) and returns whether the fragment is not
     * yet added.
     */
    public boolean setArgumentPostCreate(Bundle args) {
        if (icon == null)
            return false;
        if (args != null) {
            setImageId(args.getInt(StatusWidgetFragment.KEY_ICON, 0));
            String text = args.getString(StatusWidgetFragment.KEY_CURRENT_VALUE);
            if (text != null) {
                currentValue.setText(text);
            }
			text = args.getString(StatusWidgetFragment.KEY_UNITS_LABEL);
			if (text != null) {
			    unitsLabel.setText(text);
            }
            text = args.getString(StatusWidgetFragment.KEY_TARGET_VALUE);
            if (text != null) {
                // The prefix is added only once, so "25.0" becomes "SP: 25.0" and an already
                // prefixed or empty value is shown as it is.
                if (text.startsWith(SET_POINT_PREFIX)) {
                    targetValue.setText(text);
                } else if (text.length() == 0) {
                    targetValue.setText(text);
                } else {
                    targetValue.setText(SET_POINT_PREFIX + text);
                }
            }
            text = args.getString(StatusWidgetFragment.KEY_TYPE);
            if (text != null) {
                // Captions are always shown in upper case, using the default locale's rules.
                type.setText(text.toUpperCase(Locale.getDefault()));
            }
            // A missing key counts as enabled, and the visibility of every view is reapplied
            // straight away.
            enabled = args.getBoolean(KEY_ENABLED, true);
            onSetEnabled();

        }
        // Fragment may have already been added
        return !isAdded();
    }

    protected void setImageId(int imageId) {
        // 0 means no icon was given, so both the displayed image and the remembered resource stay
        // as they were.
        if (imageId != 0) {
            icon.setImageResource(imageId);
            imageViewResource = imageId;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((BaseActivity) getActivity()).openNavigationDrawer();
        }
    };

    View.OnLongClickListener longClickListener;

    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        // The arguments are copied first so that the current state, written after them, wins for
        // any shared key.
        Bundle args = getArguments();
        if (args != null) {
            inState.putAll(args);
        }
        inState.putAll(saveState());
    }

    public Bundle saveState() {
        return makeArguments(imageViewResource, currentValue.getText().toString(), unitsLabel.getText().toString(), targetString, type.getText().toString(), enabled);
    }

    /**
     * Gives a snapshot of the same bundle that the framework would save, by running
     * onSaveInstanceState on a new bundle.
     */
    public Bundle getSavedInstanceState() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        return bundle;
    }

    public static Bundle makeArguments(int imageViewResource, String currentValue, String units, String targetValue, String type, boolean enabled) {
        Bundle args = new Bundle();
        args.putInt(KEY_ICON, imageViewResource);
        args.putString(KEY_CURRENT_VALUE, currentValue);
        args.putString(KEY_UNITS_LABEL, units);
        args.putString(KEY_TARGET_VALUE, targetValue);
        args.putString(KEY_TYPE, type);
        args.putBoolean(KEY_ENABLED, enabled);
        return args;
    }

    public void setCurrentValue(String string) {
        // The string is kept even before the view exists, so onActivityCreated can show it later.
        this.currentValueString = string;
        if (currentValue != null) {
            currentValue.setText(string);
        }
    }

    public TextView getCurrentValue() {
        return currentValue;
    }

    public void setSetPointValue(String targetValue) {
        this.setPointValueString = targetValue;
        // The argument must not be null. An empty string clears the line, and any other value is
        // shown as "SP: " plus the value.
        if (targetValue.length() == 0) {
            setTargetValue(targetValue);
        } else {
            String string = "SP: " + targetValue;
            setTargetValue(string);
        }
    }

    public void setTargetValue(String string) {
        // Unlike the current and set-point values, nothing is kept here, so a call made before the
        // view exists is lost.
        if (targetValue != null) {
            targetValue.setText(string);
        }
    }

    public void setUnitsLabel(String string) {
        if (this.unitsLabel != null) {
            unitsLabel.setText(string);
        }
    }

    public void setType(String string) {
        if (type != null) {
            type.setText(string);
        }
    }

    public void setEnabled(boolean state) {
        enabled = state;
        onSetEnabled();
    }

    /**
     * Disabled tiles dim the background to 60% opacity and make each child INVISIBLE rather than
     * GONE, so the tile keeps its size. This needs the views to have been inflated.
     */
    public void onSetEnabled() {
        if (enabled) {
            mainLayout.setAlpha(1.0f);
            icon.setVisibility(View.VISIBLE);
            currentValue.setVisibility(View.VISIBLE);
            unitsLabel.setVisibility(View.VISIBLE);
            targetValue.setVisibility(View.VISIBLE);
            type.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setAlpha(0.6f);
            icon.setVisibility(View.INVISIBLE);
            currentValue.setVisibility(View.INVISIBLE);
            unitsLabel.setVisibility(View.INVISIBLE);
            targetValue.setVisibility(View.INVISIBLE);
            type.setVisibility(View.INVISIBLE);
        }
    }
}
