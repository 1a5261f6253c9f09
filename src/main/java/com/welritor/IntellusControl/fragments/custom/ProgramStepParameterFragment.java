package com.welritor.IntellusControl.fragments.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.ProgramCustomAddParameterDialogFragment;

/** Fragment filled in for a Program Step Row fragment to show an icon of
 *  interest, a value of interest, and a unit type of interest.
 */

public class ProgramStepParameterFragment extends Fragment {

    /** The prefix key string for all keys within a ParameterFragment */
    public static final String KEY_PREFIX = "com.welritor.IntellusControl.fragments.custom.ProgramStepParameterFragment.";
    /** Arguments key to highlight the text background of the parameter */
    public static final String KEY_HIGHLIGHT_COLOR = KEY_PREFIX + "highlightColor";
    /** Arguments key to show a number in the parameter */
    public static final String KEY_NUMBER = KEY_PREFIX + "number";
    /** Arguments key to hide the icon view and show the number view */
    public static final String KEY_NUMBER_MODE = KEY_PREFIX + "numberMode";

    private ImageView icon;
    private TextView number;
    private TextView units;
    private TextView value;
    private LinearLayout background;
    private LinearLayout textBackground;
    private LinearLayout layout_2;

    private boolean editable = true;  // Should we allow the parameter to be edited

    /** Constructor
     *
     */
    public ProgramStepParameterFragment() {
        super();
    }

    /** Inflates the parameter view and applies the arguments and any saved state to it
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated with attachToRoot false because the fragment framework attaches
        // the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_program_custom_step_parameter, container, false);

        icon = (ImageView) view.findViewById(R.id.parameter_icon);
        value = (TextView) view.findViewById(R.id.parameter_value);
        units = (TextView) view.findViewById(R.id.parameter_units);
        layout_2 = (LinearLayout) view.findViewById(R.id.parameter_layout);
        textBackground = (LinearLayout) view.findViewById(R.id.text_layout);
        number = (TextView) view.findViewById(R.id.parameter_number);
        background = (LinearLayout) view.findViewById(R.id.parameter_background);

        // Arguments are applied first and saved state second, so any key present in both ends up
        // with the saved value.
        setArgumentsPostCreate(getArguments());
        setArgumentsPostCreate(savedInstanceState);

        // Only editable parameters respond to a long press
        if (editable) {
            layout_2.setOnLongClickListener(new LongClickListener());
        }

        // The fragment is rebuilt after a configuration change, so its state travels through the
        // arguments copied into the saved-state bundle.
        setRetainInstance(false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle cachedArguments = getArguments();
        // Copies every argument into the saved state, so a recreated fragment reapplies the same
        // settings in onCreateView; getArguments() must not be null here.
        outState.putAll(cachedArguments);
    }

    /** Applies the given arguments to the views after they have been created.
     *  It takes a bundle just like the onCreate/onCreateView method call does
     *
     * @param args  The arguments to setup the resources for this fragment
     */
    public void setArgumentsPostCreate(Bundle args){
        // A null bundle is ignored, so a first creation without saved state only applies the
        // arguments.
        if (args != null){

            // See if we should just show the number view instead of the icon view
            boolean numberMode = args.getBoolean(KEY_NUMBER_MODE, false);
            if (numberMode){
                icon.setVisibility(View.GONE);
                number.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                number.setVisibility(View.GONE);
            }

            // Set whether the parameter can be edited
            boolean newEditable = args.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.editable", true);
            // This runs before the long-press check in onCreateView, so an argument of false stops
            // the listener from being attached.
            setEditable(newEditable);

            // Set or Change the number if desired
            String text = args.getString(KEY_NUMBER);
            if (text != null){
                number.setText(text);
            }

            // Set the icon if one was given
            int resId = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.icon", 0);
            // A resource id of 0 means no icon, so the layout's default image stays.
            if (resId != 0){
                icon.setImageResource(resId);
            }


            // The units may be given either as a string resource id or as a plain string,
            //  so try the resource id first and fall back to the string
            int resUnits = 0;
            // getInt returns the default when the stored value has another type, so the catch only
            // guards against a ClassCastException and falls back to the string form.
            try {
                resUnits = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", 0);
            } catch (ClassCastException cex){
                resUnits = 0;
            }

            if ( resUnits != 0 ){
                units.setText(resUnits);
            } else {
                // If neither form is present the units are set to an empty string, clearing any
                // previous text.
                String unitsStr = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.units", "");
                units.setText(unitsStr);
            }

            // Set or Change the color of the the background if desired
            int highlight = args.getInt(KEY_HIGHLIGHT_COLOR, 0);
            // The value is a color resource id rather than a color, so 0 leaves the current
            // background unchanged.
            if (highlight != 0){
                textBackground.setBackgroundColor(getActivity().getResources().getColor(highlight));
            }

            // Now set the text of the value
            int precision = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.precision", 0);  // 0 is a valid value for precision
            // Without a stored type this reads 0, which matches no branch and leaves the value
            // text unchanged.
            int paramType = args.getInt("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.type");
            if (paramType == 1) {
                double currentValue = args.getDouble("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.currentValue");
                // The precision is written into the format, so a precision of 2 and a value of
                // 3.14159 give " 3.14"; the width of 5 pads short results, which trim then
                // removes.
                String tmpString = String.format("%1$5." + precision + "f", currentValue);
                tmpString = tmpString.trim();
                value.setText(tmpString);
            }
            else if (paramType == 2) {
                boolean onOff = args.getBoolean("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.onOff");
                value.setText(onOff?"On":"Off");
            }
            else if (paramType == 3) {
                String text2 = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.stringValue");
                // A missing string value makes trim throw, so type 3 requires the string to be
                // present.
                text2 = text2.trim();
                value.setText(text2);
            }

        }
    }

    /** Set whether this parameter should be allowed editable by a long press view edit dialog
     *
     * @param newEditable   True to allow editing, False otherwise
     */
    private void setEditable(boolean newEditable){
        editable = newEditable;
        // The grey background is only applied, never removed, so setting editable back to true
        // leaves the grey in place.
        if (editable == false){
            background.setBackgroundColor(getResources().getColor(R.color.disabled_grey));
        }
    }


    private class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Bundle b = new Bundle();
            Bundle args = getArguments();

            // Parameters whose tag starts with "Lights" are passed straight to the parent
            //  instead of opening the edit dialog
            String tag = args.getString("com.welritor.IntellusControl.viewmodels.programcustom.stepParameter.tag");
            // The tag must be present in the arguments or startsWith throws; "Lights" parameters
            // send their current arguments to the parent unchanged instead of opening the dialog.
            if (tag.startsWith("Lights")) {
                Fragment parent = getParentFragment();
                if (parent instanceof OnParameterChangeListener){
                    OnParameterChangeListener parentCast = (OnParameterChangeListener) parent;
                    parentCast.parameterChanged(args);
                }
            } else {

                // Checked again because the long-press listener stays attached if a later bundle
                // turns editing off.
                if (editable) {
                    // We are editable or enabled
                    b.putInt("com.welritor.IntellusControl.dialogs.programCustomAddParameterDialogFragment.editArgument", 0);
                    b.putInt("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.numParams", 1);
                    b.putString("com.welritor.IntellusControl.viewmodels.programcustom.customProgramViewModelBase.paramPrefix", "Param_");
                    // The dialog receives a one-parameter list in the same prefix and index form
                    // that ProgramStepRowFragment reads, holding this fragment's own arguments.
                    b.putBundle("Param_0", getArguments());

                    ProgramCustomAddParameterDialogFragment editDialog = ProgramCustomAddParameterDialogFragment.newInstance(b);
                    editDialog.setListener(new DialogListener());
                    editDialog.show(getFragmentManager(), "editDialog");

                }
            }
            // Returning true consumes the long press, even when nothing was done.
            return true;
        }

    }


    /**
     * Implemented by parent fragments that want the new arguments from an edited parameter;
     * parents that don't implement it are skipped.
     */
    public interface OnParameterChangeListener{

        /**
         * Notify the parent that something in a parameter fragment changed
         * @param newArgs The new settings for the fragment
         */
        public void parameterChanged(Bundle newArgs);
    }

    private class DialogListener implements ProgramCustomAddParameterDialogFragment.ParameterEditListener {
        @Override
        public void updatedArgs(Bundle newArgs) {
            updateParent(newArgs);
        }
    }

    /** Function to convert new arguments from the dialog back up to the parent fragment
     *
     * @param newArgs   The arguments from the dialog
     */
    protected void updateParent(Bundle newArgs){
        // Only a parent fragment is notified; when hosted straight in an activity the change is
        // dropped.
        Fragment parent = getParentFragment();
        if (parent instanceof OnParameterChangeListener){
            OnParameterChangeListener parentCast = (OnParameterChangeListener) parent;
            parentCast.parameterChanged(newArgs);
        }
    }


}
