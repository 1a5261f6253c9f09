package com.welritor.IntellusControl.views;

/**
 * Holds no members, so it has no behaviour.
 */
public class EmailListAdapter {
}
