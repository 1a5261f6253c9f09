/*
 * Hosts picker child fragments inside one container view and gives subclasses helpers to create,
 * reuse, show and hide them. Each setup helper looks up a picker by tag in the child fragment
 * manager: a fragment of another type under that tag is removed, a matching one is reused with new
 * arguments, and otherwise a new one is added to the idView container under that tag. The
 * FragmentManager overloads wrap one picker in its own committed transaction, while the
 * FragmentTransaction overloads let a caller batch several pickers and commit once. Subclasses
 * must set idView and idLayout before the view is created.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.DummyFragment;
import com.welritor.IntellusControl.fragments.picker.ListPickerFragment;
import com.welritor.IntellusControl.fragments.picker.NumberPickerFragment;
import com.welritor.IntellusControl.fragments.picker.OnOffPickerFragment;
import com.welritor.IntellusControl.fragments.picker.StringPickerFragment;
import com.welritor.IntellusControl.fragments.picker.TimePickerFragment;
import com.welritor.IntellusControl.viewmodels.SettingUnit;

public class BaseLayoutFragment extends BaseValueChangeFragment {
    /**
     * Id of the container view, inside the inflated layout, that every child picker is added to.
     */
    protected int idView;
    /**
     * Layout resource inflated by onCreateView, so it must be set before that runs, for example in
     * onCreate.
     */
    protected int idLayout;

    /**
     * Requires the fragment to be attached, because getActivity returns null otherwise.
     */
    protected IntellusControlApplication getApp() {
        return (IntellusControlApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Retaining the instance keeps this fragment, its fields and the picker references that
        // subclasses hold across configuration changes.
        setRetainInstance(true);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(idLayout, container, false);
    }

    /**
     * A null fragment is ignored; otherwise the show or hide is committed in its own child-manager
     * transaction, so several calls produce several commits.
     */
    protected void setVisibility(Fragment fragment, boolean visible) {
        if(fragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if(!visible) {
                ft.hide(fragment);
            }
            else {
                ft.show(fragment);
            }
            ft.commit();
        }
    }

    /**
     * Copies the current value, range and precision from the setting into the picker arguments.
     */
    protected Bundle makeNumberPickerArgs(SettingUnit settingUnit, String title, String unit) {
        return NumberPickerFragment.makeArgs(settingUnit.getCurrentValue(),
                settingUnit.getMinimum(), settingUnit.getMaximum(),
                title, unit, settingUnit.getPrecision() );
    }

    /**
     * Same as makeNumberPickerArgs plus the low and high bounds passed on to makeWarningArgs;
     * callers work these out from neighbouring settings.
     */
    protected Bundle makeWarningPickerArgs(SettingUnit settingUnit, String title, String unit, double low, double high) {
        return NumberPickerFragment.makeWarningArgs(settingUnit.getCurrentValue(),
                settingUnit.getMinimum(), settingUnit.getMaximum(),
                title, unit, settingUnit.getPrecision(),
                low, high );
    }


    /**
     * Runs the FragmentTransaction overload inside a new transaction of the given manager and
     * commits it, while the tag lookup itself always uses the child fragment manager.
     */
    protected OnOffPickerFragment setupOnOffPickerFragment(Bundle args, String id, FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        OnOffPickerFragment onOffPickerFragment = setupOnOffPickerFragment(args, id, ft);
        ft.commit();
        return onOffPickerFragment;
    }

    /**
     * The lookup always uses the child fragment manager, whatever transaction is passed, so ft
     * should come from that same manager for its remove and add to act where the lookup looked.
     */
    protected OnOffPickerFragment setupOnOffPickerFragment(Bundle args, String id, FragmentTransaction ft) {
        FragmentManager manager = getChildFragmentManager();

        Fragment fragment = manager.findFragmentByTag(id);
        OnOffPickerFragment onOffPickerFragment = null;
        // A fragment of another type under this tag is removed in the same transaction that adds
        // its replacement, so the tag ends up naming a single fragment.
        if(fragment != null ){
            if(!(fragment instanceof OnOffPickerFragment)) {
                ft.remove(fragment);
            }
            else {
                onOffPickerFragment = (OnOffPickerFragment) fragment;
            }
        }
        if(onOffPickerFragment == null) {
            onOffPickerFragment = new OnOffPickerFragment();
            onOffPickerFragment.setArguments(args);
            ft.add(idView, onOffPickerFragment, id);
        }
        else {
            // An existing picker is kept and given the new arguments through
            // setArgumentsPostCreate, so the reference the caller stores stays the same fragment
            // across reloads.
            onOffPickerFragment.setArgumentsPostCreate(args);
        }
        return onOffPickerFragment;
    }

    /**
     * Unlike the picker helpers, this returns an existing DummyFragment under the tag unchanged,
     * so a new message is not applied to it; only a newly made fragment gets the message.
     */
    protected DummyFragment setupDummyFragment(String message, String id, FragmentManager manager) {

        FragmentTransaction ft = manager.beginTransaction();
        Fragment fragment = manager.findFragmentByTag(id);
        DummyFragment dummyFragment = null;
        if(fragment != null ){
            if(!(fragment instanceof DummyFragment)) {
                ft.remove(fragment);
            }
            else {
                dummyFragment = (DummyFragment) fragment;
            }
        }
        if (dummyFragment == null) {
            new DummyFragment();
            dummyFragment = DummyFragment.makeDummy(message);
            ft.add(idView, dummyFragment, id);
        }
        ft.commit();
        return dummyFragment;
    }

    /**
     * Wraps the transaction overload below in its own transaction of the given manager and commits
     * it immediately.
     */
    protected NumberPickerFragment setupNumberPickerFragment(Bundle args, String id, FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        NumberPickerFragment numberPickerFragment = setupNumberPickerFragment(args, id, ft);
        ft.commit();
        return numberPickerFragment;
    }

    /**
     * Uses the same tag lookup, replacement of a mismatched type and reuse with new arguments as
     * the on/off picker helper, here for number pickers.
     */
    protected NumberPickerFragment setupNumberPickerFragment(Bundle args, String id, FragmentTransaction ft) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(id);
        NumberPickerFragment numberPickerFragment = null;
        if(fragment != null ){
            if(!(fragment instanceof NumberPickerFragment)) {
                ft.remove(fragment);
            }
            else {
                numberPickerFragment = (NumberPickerFragment) fragment;
            }
        }
        if(numberPickerFragment == null) {
            numberPickerFragment = new NumberPickerFragment();
            numberPickerFragment.setArguments(args);
            ft.add(idView, numberPickerFragment, id);
        }
        else {
            numberPickerFragment.setArgumentsPostCreate(args);
        }
        return numberPickerFragment;
    }

    /**
     * Uses the same single-transaction wrapper as the number picker helper, here for time pickers.
     */
    protected TimePickerFragment setupTimePickerFragment(Bundle args, String id, FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        TimePickerFragment timePickerFragment = setupTimePickerFragment(args, id, ft);
        ft.commit();
        return timePickerFragment;
    }

    /**
     * Uses the same tag lookup, replacement and reuse as the other picker helpers, here for time
     * pickers.
     */
    protected TimePickerFragment setupTimePickerFragment(Bundle args, String id, FragmentTransaction ft) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(id);
        TimePickerFragment timePickerFragment = null;
        if(fragment != null ){
            if(!(fragment instanceof TimePickerFragment)) {
                ft.remove(fragment);
            }
            else {
                timePickerFragment = (TimePickerFragment) fragment;
            }
        }
        if(timePickerFragment == null) {
            timePickerFragment = new TimePickerFragment();
            timePickerFragment.setArguments(args);
            ft.add(idView, timePickerFragment, id);
        }
        else {
            timePickerFragment.setArgumentsPostCreate(args);
        }
        return timePickerFragment;
    }

    /**
     * Uses the same single-transaction wrapper as the other helpers, here for list pickers.
     */
    protected ListPickerFragment setupListPickerFragment(Bundle args, String id, FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        ListPickerFragment listPickerFragment = setupListPickerFragment(args, id, ft);
        ft.commit();
        return listPickerFragment;
    }
    /**
     * Uses the same tag lookup, replacement and reuse as the other picker helpers, here for list
     * pickers.
     */
    protected ListPickerFragment setupListPickerFragment(Bundle args, String id, FragmentTransaction ft) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(id);
        ListPickerFragment listPickerFragment = null;
        if(fragment != null ){
            if(!(fragment instanceof ListPickerFragment)) {
                ft.remove(fragment);
            }
            else {
                listPickerFragment = (ListPickerFragment) fragment;
            }
        }
        if(listPickerFragment == null) {
            listPickerFragment = new ListPickerFragment();
            listPickerFragment.setArguments(args);
            ft.add(idView, listPickerFragment, id);
        }
        else {
            listPickerFragment.setArgumentsPostCreate(args);
        }
        return listPickerFragment;
    }

    /**
     * Uses the same single-transaction wrapper as the other helpers, here for string pickers.
     */
    protected StringPickerFragment setupStringPickerFragment(Bundle args, String id, FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        StringPickerFragment stringPickerFragment = setupStringPickerFragment(args, id, ft);
        ft.commit();
        return stringPickerFragment;
    }

    /**
     * Uses the same tag lookup, replacement and reuse as the other picker helpers, here for string
     * pickers.
     */
    protected StringPickerFragment setupStringPickerFragment(Bundle args, String id, FragmentTransaction ft) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(id);
        StringPickerFragment stringPickerFragment = null;
        if(fragment != null ){
            if(!(fragment instanceof StringPickerFragment)) {
                ft.remove(fragment);
            }
            else {
                stringPickerFragment = (StringPickerFragment) fragment;
            }
        }
        if(stringPickerFragment == null) {
            stringPickerFragment = new StringPickerFragment();
            stringPickerFragment.setArguments(args);
            ft.add(idView, stringPickerFragment, id);
        }
        else {
            stringPickerFragment.setArgumentsPostCreate(args);
        }
        return stringPickerFragment;
    }
}
