/*
 * Loads four password values from a read dataset and lets the settings screen replace them through
 * setters. It builds a write bundle from those that are not null. A null or failed dataset leaves
 * all four null, so nothing is written.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

/**
 * The four passwords of the security dataset (41): levels 1 to 3 and the security level. A
 * password whose tag is absent stays null and is not written back.
 */
public class SecurityStatus extends BaseStatus {
    private static final String TAG_LEVEL_1 = "PWD_Level_1";
    private static final String TAG_LEVEL_2 = "PWD_Level_2";
    private static final String TAG_LEVEL_3 = "PWD_Level_3";
    private static final String TAG_SECURITY = "PWD_Security";

    private String passwordLevel1;
    private String passwordLevel2;
    private String passwordLevel3;
    private String passwordSecurity;

    public SecurityStatus(DatasetViewModel data) {
        // data.success() is checked first, so a failed read never reaches getParameter.
        if (data == null || !data.success()) {
            return;
        }
        // Trimmed as ChamberConfiguration.processSecurityDataset does.
        passwordLevel1 = read(data, TAG_LEVEL_1);
        passwordLevel2 = read(data, TAG_LEVEL_2);
        passwordLevel3 = read(data, TAG_LEVEL_3);
        passwordSecurity = read(data, TAG_SECURITY);
    }

    /**
     * Returns the trimmed value, so a padded " 1234 " is held and later written as "1234". An
     * absent tag gives null.
     */
    private static String read(DatasetViewModel data, String tag) {
        return data.hasTag(tag) ? data.getParameter(tag).getValue().trim() : null;
    }

    public String getPasswordLevel1() {
        return passwordLevel1;
    }

    public String getPasswordLevel2() {
        return passwordLevel2;
    }

    public String getPasswordLevel3() {
        return passwordLevel3;
    }

    public String getPasswordSecurity() {
        return passwordSecurity;
    }

    /**
     * Passing null to any of these setters drops that password from the next write bundle rather
     * than sending an empty one.
     */
    public void setPasswordLevel1(String password) {
        passwordLevel1 = password;
    }

    public void setPasswordLevel2(String password) {
        passwordLevel2 = password;
    }

    public void setPasswordLevel3(String password) {
        passwordLevel3 = password;
    }

    public void setPasswordSecurity(String password) {
        passwordSecurity = password;
    }

    @Override
    public Bundle getWriteBundle() {
        // Each password is checked on its own, so a bundle can carry any subset of the four tags,
        // down to none.
        Bundle bundle = new Bundle();
        // A picker that has no view yet gives null; that password is left unchanged.
        if (passwordLevel1 != null) addWriteParameter(bundle, TAG_LEVEL_1, passwordLevel1);
        if (passwordLevel2 != null) addWriteParameter(bundle, TAG_LEVEL_2, passwordLevel2);
        if (passwordLevel3 != null) addWriteParameter(bundle, TAG_LEVEL_3, passwordLevel3);
        if (passwordSecurity != null) addWriteParameter(bundle, TAG_SECURITY, passwordSecurity);
        return bundle;
    }
}
