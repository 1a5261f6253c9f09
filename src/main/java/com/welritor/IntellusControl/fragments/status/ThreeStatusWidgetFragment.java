/*
 * Hosts three StatusWidgetFragment children in three fixed containers of one layout; each child
 * can have its own tag and its own argument bundle. onCreate reads the tags from the arguments and
 * reuses any child the child fragment manager restored, making a new one otherwise. onCreateView
 * adds the children that are not yet added, then forwards the per-child bundles, first from the
 * arguments and then from the saved state. onStart disables each child whose tag is null.
 * onSaveInstanceState writes each child's state back under the keys makeArguments uses, so the
 * next creation reads it the same way.
 */
package com.welritor.IntellusControl.fragments.status;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;

public class ThreeStatusWidgetFragment extends Fragment {

    /**
     * Bundle built by makeArguments. It is kept so that onSaveInstanceState can copy it back,
     * which carries over any extra keys.
     */
    private Bundle arguments;

    private String firstTag;
    private String secondTag;
    private String thirdTag;
    private StatusWidgetFragment first;
    private StatusWidgetFragment second;
    private StatusWidgetFragment third;

    /**
     * These keys link makeArguments, onCreate, setArgumentsPostCreate and onSaveInstanceState.
     * Changing one key without the others stops the tags or bundles from being found after
     * recreation.
     */
    public final static String KEY_FIRST_TAG = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.firstTag";
    public final static String KEY_FIRST_ARGS = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.firstArgs";
    public final static String KEY_SECOND_TAG = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.secondTag";
    public final static String KEY_SECOND_ARGS = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.secondArgs";
    public final static String KEY_THIRD_TAG = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.thirdTag";
    public final static String KEY_THIRD_ARGS = "welritor.IntellusControl.fragments.ThreeStatusWidgetFragment.thirdArgs";

    public ThreeStatusWidgetFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.arguments = this.getArguments();
        if(this.arguments != null) {
            this.firstTag = this.arguments.getString(KEY_FIRST_TAG);
            this.secondTag = this.arguments.getString(KEY_SECOND_TAG);
            this.thirdTag = this.arguments.getString(KEY_THIRD_TAG);
        }
        FragmentManager fm = getChildFragmentManager();

        // Children restored with this fragment are found under the tags they were added with, or
        // by their container when added without a tag; otherwise a fresh instance is made.
        first = (StatusWidgetFragment) (firstTag != null ? fm.findFragmentByTag(firstTag)
                : fm.findFragmentById(R.id.fragment_three_status_widget_first));
        // The lookup finds nothing on first creation, or when the child was never added under that
        // tag or container.
        if (first == null) {
            // doesn't exist, create new
            first = new StatusWidgetFragment();
        }
        second = (StatusWidgetFragment) (secondTag != null ? fm.findFragmentByTag(secondTag)
                : fm.findFragmentById(R.id.fragment_three_status_widget_second));
        if (second == null) {
            // doesn't exist, create new
            second = new StatusWidgetFragment();
        }
        third = (StatusWidgetFragment) (thirdTag != null ? fm.findFragmentByTag(thirdTag)
                : fm.findFragmentById(R.id.fragment_three_status_widget_third));
        if (third == null) {
            // doesn't exist, create new
            third = new StatusWidgetFragment();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_three_status_widget, container, false);

        // Add all child fragments.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The isAdded checks stop a restored child from being added a second time. A null tag adds
        // the child without a tag, which is why onCreate falls back to a lookup by container id.
        if(!first.isAdded()) transaction.add(R.id.fragment_three_status_widget_first,
                first, firstTag);
        if(!second.isAdded()) transaction.add(R.id.fragment_three_status_widget_second,
                second, secondTag);
        if(!third.isAdded()) transaction.add(R.id.fragment_three_status_widget_third,
                third, thirdTag);
        // commit only schedules the transaction. New children are therefore still not added when
        // setArgumentsPostCreate runs below, so its setArguments branches apply to them.
        transaction.commit();

        // Set arguments.
        setArgumentsPostCreate(this.arguments);
        // The saved state is applied after the original arguments, so the per-child bundles
        // written by onSaveInstanceState are the last ones each child receives.
        setArgumentsPostCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If a status widget isn't used, disable it.
        if(firstTag == null) {
            first.setEnabled(false);
        }
        if(secondTag == null) {
            second.setEnabled(false);
        }
        if(thirdTag == null) {
            third.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already assigned all three fields, so this only fills a field that is still
        // null.
        updateChildMapping();
    }

    /**
     * Look up any missing child fragment references by their tags.
     * */
    private void updateChildMapping() {
        FragmentManager fm = this.getChildFragmentManager();
        // Looking up by a null tag finds nothing, so an untagged child's field stays null here.
        if(first == null) first = (StatusWidgetFragment) fm.findFragmentByTag(firstTag);
        if(second == null) second = (StatusWidgetFragment) fm.findFragmentByTag(secondTag);
        if(third == null) third = (StatusWidgetFragment) fm.findFragmentByTag(thirdTag);
    }

    /**
     * Propagate the arguments to the child fragments.
     * */
    public void setArgumentsPostCreate(Bundle savedInstanceState) {
        // With no bundle, such as a first creation with no saved state, the children keep the
        // arguments they already have.
        if(savedInstanceState != null) {
            first.setArgumentPostCreate(savedInstanceState.getBundle(KEY_FIRST_ARGS));
            // setArguments is called only on children not yet attached. Children that are already
            // added get the bundle through setArgumentPostCreate alone.
            if(!first.isAdded()) {
                first.setArguments(savedInstanceState.getBundle(KEY_FIRST_ARGS));
            }
            second.setArgumentPostCreate(savedInstanceState.getBundle(KEY_SECOND_ARGS));
            if(!second.isAdded()) {
                second.setArguments(savedInstanceState.getBundle(KEY_SECOND_ARGS));
            }
            third.setArgumentPostCreate(savedInstanceState.getBundle(KEY_THIRD_ARGS));
            if(!third.isAdded()) {
                third.setArguments(savedInstanceState.getBundle(KEY_THIRD_ARGS));
            }
        }
    }

    /**
     * Save the widget states for UI changes such as rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("ThreeStatusWidgetFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The original arguments are copied first so that extra keys survive. The putAll below
        // then overwrites the six known keys with the current tags and child states.
        if(this.arguments != null) outState.putAll(this.arguments);
        outState.putAll(makeArguments(
                this.first.getSavedInstanceState(), this.firstTag,
                this.second.getSavedInstanceState(), this.secondTag,
                this.third.getSavedInstanceState(), this.thirdTag
        ));
    }

    /**
     * Takes parameters and packages them into a bundle so they can be passed into this fragment
     * as an argument bundle.
     * */
    public static Bundle makeArguments(
            Bundle firstArgs,
            String firstTag,
            Bundle secondArgs,
            String secondTag,
            Bundle thirdArgs,
            String thirdTag
    ) {
        // Null bundles and null tags are stored as null. A slot whose tag is null is then treated
        // as unused by onCreate and onStart.
        Bundle args = new Bundle();
        args.putBundle(KEY_FIRST_ARGS, firstArgs);
        args.putString(KEY_FIRST_TAG, firstTag);
        args.putBundle(KEY_SECOND_ARGS, secondArgs);
        args.putString(KEY_SECOND_TAG, secondTag);
        args.putBundle(KEY_THIRD_ARGS, thirdArgs);
        args.putString(KEY_THIRD_TAG, thirdTag);
        return args;
    }

    /**
     * Index 0, 1 and 2 map to first, second and third. Any other index returns null, as does a
     * field that is still null.
     */
    public StatusWidgetFragment getChild(int index) {
        switch(index) {
            case 0:
                return first;
            case 1:
                return second;
            case 2:
                return third;
            default:
                return null;
        }
    }
}
