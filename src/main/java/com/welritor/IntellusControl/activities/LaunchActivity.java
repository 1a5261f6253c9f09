package com.welritor.IntellusControl.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.R;

/**
 * Entry activity: binds the service, opens the login screen and finishes itself.
 */
public class LaunchActivity extends Activity{

    private String permissions[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final static int WRITE_REQUEST_CODE=1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntellusControlApplication app=(IntellusControlApplication)getApplication();
        // Binding starts here so the service connection is in progress before the login screen
        // needs it.
        app.tryBindService();
        // An accessory attach that started this activity is handled like a later one.
        app.onNewIntent(getIntent());

        setContentView(R.layout.activity_launch);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getApp().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each time this activity becomes visible it opens a new login
        // screen.
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        Log.i("LaunchActivity", "Launch activity started!");
    }

    @Override
    protected void onResume() {
        /*
            Finishing here keeps this activity off the back stack, so the back button does not return to it.
        */
        super.finish();
        super.onResume();
        Log.i("LaunchActivity", "Launch activity resumed!");
    }
    private IntellusControlApplication getApp() {
        return (IntellusControlApplication) getApplication();
    }
}
