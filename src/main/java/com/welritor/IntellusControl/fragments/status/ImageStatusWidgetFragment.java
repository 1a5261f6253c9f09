package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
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

/**
 * A class defining an image status tile
 */
public class ImageStatusWidgetFragment extends Fragment {

    public static final String KEY_IMAGE = "com.welritor.IntellusControl.fragments.ImageStatusWidgetFragment.image";
    public static final String KEY_STATUS = "com.welritor.IntellusControl.fragments.ImageStatusWidgetFragment.status";
    public static final String KEY_TYPE = "com.welritor.IntellusControl.fragments.ImageStatusWidgetFragment.type";

    protected ImageView image;
    protected TextView status;
    protected TextView type;
    private int imageViewResource;
    private String statusText;
    private String typeText;
    private LinearLayout mainLayout;
    private boolean enabled = true;
    View.OnLongClickListener longClickListener;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Launch the navigation drawer
            ((BaseActivity)getActivity()).openNavigationDrawer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // expandView binds the views and applies the arguments first, then the saved state;
        // because the saved state is applied last, it wins.
        View v = expandView(inflater, container, savedInstanceState, R.layout.fragment_image_status_widget);
        MainActivityTileScalingUtility scaler = new MainActivityTileScalingUtility(v, R.id.status_widget_background_layout);
        scaler.setTileWidth(.9 * scaler.getScreenWidth() / 5.0);
        scaler.setTileHeight(.8 * scaler.getScreenHeight() / 2.0);

        status = (TextView) v.findViewById(R.id.status_widget_status);

        // The text size is 1/8 of the tile width converted to density-independent units. For
        // example, a 180 px tile at density 2.0 gives 11.25.
        status.setTextSize((float)(.125 * scaler.getTileWidth() / scaler.getDensity()));

        image = (ImageView) v.findViewById(R.id.status_widget_image);
        // Setting the minimum equal to the maximum fixes the image at 90% of the tile width and
        // 60% of the tile height.
        int imageWidth = (int)(scaler.getTileWidth() * .9);
        int imageHeight = (int)(scaler.getTileHeight() * .6);
        image.setMaxWidth(imageWidth);
        image.setMinimumWidth(imageWidth);
        image.setMaxHeight(imageHeight);
        image.setMinimumHeight(imageHeight);
        ((LinearLayout) v.findViewById(R.id.status_widget_main_layout)).setOnClickListener(clickListener);
        if (longClickListener != null) {
            ((LinearLayout) v.findViewById(R.id.status_widget_main_layout)).setOnLongClickListener(longClickListener);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expands the view
     * @param inflater The inflater to inflate with
     * @param container The container for the view
     * @param savedInstanceState The bundle for restoring the previous state
     * values for the view (image resource and status text)
     * @param resource The resource for the view
     * @return The inflated view
     */
    protected View expandView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resource) {
        View v = inflater.inflate(resource, container, false);
        image = (ImageView) v.findViewById(R.id.status_widget_image);
        status = (TextView) v.findViewById(R.id.status_widget_status);
        type = (TextView) v.findViewById(R.id.status_widget_type);
        mainLayout = (LinearLayout)v.findViewById(R.id.status_widget_background_layout);
        // The saved state is applied after the arguments, so values restored from saved state
        // override the arguments. A null bundle is skipped.
        setArgumentPostCreate(getArguments());
        setArgumentPostCreate(savedInstanceState);
        return v;
    }


    /**
     * Sets the arguments that were not set at creation
     * @param args The arguments to use
     * @return Whether the arguments were successfully set
     */
    public boolean setArgumentPostCreate(Bundle args) {
        // Returns false when no view has been bound yet; a caller must then apply the arguments
        // again after onCreateView.
        if (image == null) {
            return false;
        }
        if (args != null) {
            int imageResource = args.getInt(KEY_IMAGE, 0);
            // A resource id of 0 means "keep the current image", so a bundle without KEY_IMAGE
            // leaves the image unchanged.
            if (imageResource != 0) {
                image.setImageResource(imageResource);
                imageViewResource = imageResource;
            }
            if (status != null) {
                String statusString = args.getString(KEY_STATUS);
                if (statusString != null) {
                    status.setText(statusString);
                } else {
                    // A single space is used instead of empty text when the key is missing. Note
                    // that applying any non-null bundle overwrites the status and type text.
                    status.setText(" ");
                }
            }
            if (type != null) {
                String typeString = args.getString(KEY_TYPE);
                if (typeString != null) {
                    // The type label is always shown in upper case, using the device's default
                    // locale.
                    type.setText(typeString.toUpperCase(Locale.getDefault()));
                } else {
                    type.setText(" ");
                }
            }
        }
        return true;
    }

    /**
     * Saves the status and type text for restoring
     */
    @Override
    public void onPause() {
        super.onPause();
        // Keeps a copy of the text shown on screen, so that text set through setStatus and setType
        // is included in the saved state.
        if (status != null) {
            statusText = status.getText().toString();
        }
        if (type != null) {
            typeText = type.getText().toString();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            // The original arguments are copied first and then overwritten by the current values,
            // so the current image, status and type take precedence on restore.
            outState.putAll(getArguments());
        }
        // If onPause has not run, statusText and typeText are null, and the saved null values
        // restore as a single space.
        outState.putAll(makeArguments(imageViewResource, statusText, typeText));
    }

    /**
     * Creates a bundle of arguments
     * @param image The ID of the image resource to display
     * @param status The status text to display
     * @param type The status type to display
     * @return The bundle of arguments
     */
    public static Bundle makeArguments(int image, String status, String type) {
        // All three keys are always written, even when a value is null or 0, and
        // setArgumentPostCreate treats those as "blank" and "keep image".
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE, image);
        args.putString(KEY_STATUS, status);
        args.putString(KEY_TYPE, type);
        return args;
    }

    /**
     * Sets the image to display
     * @param image The ID of the drawable resource to display
     */
    public void setImage(int image) {
        if (this.image != null) {
            this.image.setImageResource(image);
            imageViewResource = image;
        }
    }

    /**
     * Sets the status string
     * @param status The status string to display
     */
    public void setStatus(String status) {
        if (this.status != null) {
            this.status.setText(status);
        }
    }

    /**
     * Sets the type of the status string
     * @param type The type string to display
     */
    public void setType(String type) {
        if (this.type != null) {
            this.type.setText(type);
        }
    }

    /**
     * Sets the status widget as enabled or disabled
     * @param enabled Whether to enable or disable
     */
    public void setEnabled(boolean enabled) {
        // onSetEnabled uses the bound views directly, so this must only be called after
        // onCreateView.
        this.enabled = enabled;
        onSetEnabled();
    }

    /**
     * Changes the view according whether the widget is
     * enabled or disabled
     */
    public void onSetEnabled() {
        if (enabled) {
            mainLayout.setAlpha(1.0f);
            image.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            type.setVisibility(View.VISIBLE);
        } else {
            // A disabled tile is dimmed to 60% opacity and its content is hidden. INVISIBLE keeps
            // the tile's layout size.
            mainLayout.setAlpha(.6f);
            image.setVisibility(View.INVISIBLE);
            status.setVisibility(View.INVISIBLE);
            type.setVisibility(View.INVISIBLE);
        }
    }
}
