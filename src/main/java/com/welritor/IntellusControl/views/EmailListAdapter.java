package com.welritor.IntellusControl.views;

import android.content.Context;

import com.welritor.IntellusControl.adapters.EmailRecyclerViewAdapter;

import java.util.List;

/**
 * The mailing list adapter under its older name; all behaviour is in EmailRecyclerViewAdapter,
 * which the e-mail screens use.
 */
public class EmailListAdapter extends EmailRecyclerViewAdapter {
    public EmailListAdapter(Context context, List<String> addresses) {
        super(context, addresses);
    }
}
