/*
 * Security settings screen with four password pickers: levels 1 to 3 plus the security level.
 * loadDataset fills each picker with the current password from the dataset and a default from the
 * chamber configuration. updateViewModel copies each picker's current password back into a write
 * bundle. setupPasswordPickerFragment reuses or replaces the child registered under each tag.
 * updateViewModel reads all four fields, so loadDataset must first have run with a non-null
 * dataset.
 */
package com.welritor.IntellusControl.fragments.layouts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.fragments.picker.PasswordPickerFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.SecurityStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class SecurityLayoutFragment extends BaseDataLayoutFragment {

    private PasswordPickerFragment passwordLevel1;
    private PasswordPickerFragment passwordLevel2;
    private PasswordPickerFragment passwordLevel3;
    private PasswordPickerFragment passwordLevelSecurity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idView = R.id.fragment_security_layout;
        idDataset = 41;
        idCommand = 1;
        idLayout = R.layout.fragment_security_layout;
    }

    @Override
    public void loadDataset(DatasetViewModel vm) {
        if (vm != null) {
            // The configuration supplies each level's default password, passed as the third
            // makeArgs argument.
            ChamberConfiguration configuration = new ChamberConfiguration(getActivity());

            SecurityStatus status = new SecurityStatus(vm);
            FragmentManager fragmentManager = getChildFragmentManager();

            // Each picker gets a resource label, the current value from SecurityStatus and the
            // configured default. Each uses its own tag, so reloads find the same child.
            this.passwordLevel1 = setupPasswordPickerFragment(PasswordPickerFragment.makeArgs(getResources().getString(R.string.label_password_level_1),
                    status.getPasswordLevel1(), configuration.getSecurity().getPasswordLevel1Default()),
                    "passwordLevel1", fragmentManager);

            this.passwordLevel2 = setupPasswordPickerFragment(PasswordPickerFragment.makeArgs(getResources().getString(R.string.label_password_level_2),
                    status.getPasswordLevel2(), configuration.getSecurity().getPasswordLevel2Default()),
                    "passwordLevel2", fragmentManager);

            this.passwordLevel3 = setupPasswordPickerFragment(PasswordPickerFragment.makeArgs(getResources().getString(R.string.label_password_level_3),
                    status.getPasswordLevel3(), configuration.getSecurity().getPasswordLevel3Default()),
                    "passwordLevel3", fragmentManager);

            this.passwordLevelSecurity = setupPasswordPickerFragment(PasswordPickerFragment.makeArgs(getResources().getString(R.string.label_password_security),
                    status.getPasswordSecurity(), configuration.getSecurity().getPasswordLevelSecurityDefault()),
                    "passwordLevelSecurity", fragmentManager);
        }
    }

    @Override
    public Bundle updateViewModel(DatasetViewModel vm) {
        SecurityStatus status = new SecurityStatus(vm);

        // All four values are copied into a fresh SecurityStatus built from vm, whose write bundle
        // is returned.
        status.setPasswordLevel1(this.passwordLevel1.getCurrentPassword());
        status.setPasswordLevel2(this.passwordLevel2.getCurrentPassword());
        status.setPasswordLevel3(this.passwordLevel3.getCurrentPassword());
        status.setPasswordSecurity(this.passwordLevelSecurity.getCurrentPassword());

        return status.getWriteBundle();
    }

    /**
     * Looks up the child by tag. A fragment of another type under that tag is removed and a new
     * picker is added in the same transaction. An existing PasswordPickerFragment is updated in
     * place through setArgumentsPostCreate, so reloading a dataset refreshes it instead of
     * stacking a duplicate.
     */
    private PasswordPickerFragment setupPasswordPickerFragment(Bundle args, String tag, FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        PasswordPickerFragment picker = null;

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            if (!(fragment instanceof PasswordPickerFragment)) {
                fragmentTransaction.remove(fragment);
            } else {
                picker = (PasswordPickerFragment) fragment;
            }
        }

        if (picker == null) {
            picker = new PasswordPickerFragment();
            picker.setArguments(args);
            fragmentTransaction.add(this.idView, picker, tag);
        } else {
            picker.setArgumentsPostCreate(args);
        }
        // Each call commits its own transaction, so loadDataset commits four.
        fragmentTransaction.commit();
        return picker;
    }
}
