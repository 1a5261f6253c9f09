package com.welritor.IntellusControl.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.dialogs.ScreensaverDialog;
import com.welritor.IntellusControl.utilities.KeyboardUtility;
import com.welritor.IntellusControl.utilities.PasswordFilter;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.viewmodels.InputsStatus;
import com.welritor.IntellusControl.viewmodels.LightsStatus;
import com.welritor.IntellusControl.viewmodels.chamber.ChamberConfiguration;

public class LoginActivity extends BaseActivity
{
	public static final String SHOW_NA = LoginActivity.KEY_PREFIX + "showNA";
	
	private boolean loginPending = false;

    private ProgressDialog progressDialog;
	
	private long timeOfLastActivation;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Layout and title IDs used by the BaseActivity
		layout_id = R.layout.activity_login;
		title_string_id = R.string.activity_title_login;
		// Clears any alarm carried over so it is not shown on the login screen.
		lastAlarm = null;
		
		super.onCreate( savedInstanceState );
		
		// Modify the background material for the Login Activity
		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_actionbar_background));
		
		// Do ***NOT*** enable the timeout feature in this activity
		enableUserActivityTimeout = false;	

		// Set active opens a new login screen when none is below it
		if ( getIntent().getBooleanExtra( SHOW_CONFIG_DIALOG, false ) )
		{
			showConfigDialog();
		}
	}
		
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.i( "LoginActivity", "LoginActivity stopped" );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		this.getApp().setDatasetReceiver( this );
		
		ImageButton button = (ImageButton) findViewById( R.id.button_login );

		button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Log.i( "LoginActivity", "Login button clicked" );
				beginLoginAttempt();
			}
		} );
		
		EditText passwordEdit = (EditText) findViewById( R.id.textPassword );
		passwordEdit.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	            if ( actionId == EditorInfo.IME_ACTION_DONE )
	            {
	            	KeyboardUtility.hideSoftKeyboard( LoginActivity.this );
	            	beginLoginAttempt();
	            }
	            
	            // Returning true consumes every editor action, not only Done.
	            return true;
	        }
		} );
		
		// The password filter is added to the existing filters, not put in their place.
		passwordEdit.setFilters( PasswordFilter.addPasswordFilter( passwordEdit.getFilters() ) );
		
		
		// Request the lights status, temperature and units
		this.getApp().sendReadRequest( 1, 3 );
		this.getApp().sendReadRequest( 10, 3 );
		this.getApp().sendReadRequest( 8, 3 );
		this.getApp().sendReadRequest( 11, 1 );
		
		// Each resume restarts the idle clock, so returning to this screen never shows the
		// screensaver at once.
		resetTimeOfLastActivation();
		
		// Show N/A for the temperature if the caller asked for it
		Intent i = this.getIntent();
		// SHOW_NA is read only on resume; a later temperature dataset replaces the N/A text.
		if(i.getBooleanExtra( LoginActivity.SHOW_NA, false ))
		{
			TextView temperature = (TextView) findViewById( R.id.textTemperature );
			temperature.setText( "N/A" );
		}
	}
	
	protected void resetTimeOfLastActivation()
	{
		timeOfLastActivation = SystemClock.elapsedRealtime();
	}
	
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		
    	// The extra name carries the BaseActivity prefix, not this class's KEY_PREFIX.
    	if ( intent.getBooleanExtra( "com.welritor.Intellus.BaseActivity.SHOW_CONFIG_DIALOG", false ) )
    	{
    		showConfigDialog();
    	}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void connectionReady()
	{
		super.connectionReady();
		
		ImageButton button = (ImageButton) findViewById( R.id.button_login );
		// The button stays disabled until configurationUpdated runs, so no login is tried before
		// the chamber configuration is loaded.
		button.setEnabled( false );
		
		DatasetViewModel vm = setupSubscription( 1, 3 );
		
		if ( vm != null )
		{
			updateLight( vm );
		}
		
		setupSubscription( 10, 3 );
		
		vm = setupSubscription( 8, 3 );
		
		if ( vm != null )
		{
			updateTemp( vm );
		}

		// Dataset 11 is only subscribed here and is not subscribed again in configurationUpdated.
		vm = setupSubscription( 11, 3 );
		
		if ( vm != null )
		{
			updateTempUnits( vm );
		}
	
		setupSubscription( 13, 1 );
		setupSubscription( 14, 1 );
		setupSubscription( 15, 1 );
		
		this.updateChamberTitle();
	}

	private void updateTempUnits( DatasetViewModel vm )
	{
		if ( vm != null && vm.success() )
		{
			ChamberConfiguration config = new ChamberConfiguration( this );
			InputsStatus status = new InputsStatus( vm, config );
			
			String units = "";
			// A units value of 0 selects Celsius and any other value Fahrenheit.
			if ( config.getUnits() == 0 )
			{
				units = this.getString( R.string.label_units_celcius );
			}
			else
			{
				units = this.getString( R.string.label_units_farenheit );
			}
			
			// A null input or present value skips the label update and leaves the previous text
			// showing.
			try
			{
				String newTemp = status.getInput( 1 ).getPresentValue().trim() + units.trim();
				TextView tempLabel = (TextView) findViewById( R.id.textTemperature );
				tempLabel.setText(newTemp);
			}
			catch ( NullPointerException e )
			{
				// TODO: Need to add in logging...
			}
		}
	}

	/*
	 * When the user clicks the login button this function will be called
	 */
	private void beginLoginAttempt()
	{
		// Set the login pending flag
		loginPending = true;
		
		ImageButton button = (ImageButton) findViewById( R.id.button_login );
		button.setEnabled( false );

		// Request the security dataset; the login continues when it arrives
		getApp().sendReadRequest( 41, 1 );
		
		Log.i( "Timing", "sent security request" );
	}

	/*
	 * This function will attempt to log the user into the appliance. The user password is checked against the chamber
	 * security settings and if it matches, or if security is not activated and no password was given, the main activity is launched.
	 */
	protected void attemptLogin()
	{
		// Reset the password pending flag
		loginPending = false;
		
		// Retrieve the chamber configuration
		ChamberConfiguration config = new ChamberConfiguration( this );
		ChamberConfiguration.Security security = config.getSecurity();
		
		// Retrieve the password contents
		EditText passwordEdit = (EditText) findViewById( R.id.textPassword );
		String password = passwordEdit.getText().toString().trim();
		
		// If security is activated in the software we will launch the main activity if the password matches
		if ( security.isSecurityActivated() )
		{
			// A result of -1 means the password matches no security level; anything else lets the
			// user in.
			if ( security.getSecurityLevelForPassword( password ) != -1 )
			{
				this.getApp().setPassword( password );
				launchMainActivity();
			}
			else
			{
				this.notifyOfInvalidPassword();
			}
		}
		// if security is not activated then validate that the user did not provide a password
		else
		{
			// If there are no characters in the password then we can launch
			if ( password.length() == 0 )
			{
				// With security off, an empty password gets in and the app stores the security's
				// level password in place of the typed one.
				this.getApp().setPassword( security.getPasswordLevelSecurity() );
				launchMainActivity();
			}
			else
			{
				this.notifyOfInvalidPassword();
			}
		}
		
		// Re-enable the login button
		ImageButton button = (ImageButton) findViewById( R.id.button_login );
		// This runs after launchMainActivity too, which is harmless because finish() does not
		// destroy the views at once.
		button.setEnabled( true );
	}


	private void updateTemp( DatasetViewModel vm )
	{
		if ( vm != null && vm.success() )
		{
			ChamberConfiguration config = new ChamberConfiguration( this );
			InputsStatus status = new InputsStatus( vm, config );
			
			String units = "";
			if ( config.getUnits() == 0 )
			{
				units = this.getString( R.string.label_units_celcius );
			}
			else
			{
				units = this.getString( R.string.label_units_farenheit );
			}
			
			try
			{
				String newTemp = status.getInput( 1 ).getPresentValue().trim() + units.trim();
				TextView tempLabel = (TextView) findViewById( R.id.textTemperature );
				tempLabel.setText(newTemp);
			}
			catch ( NullPointerException e )
			{
				// TODO: Need to add in logging...
			}
		}
	}


	private void updateLight( DatasetViewModel vm )
	{
		if ( vm != null && vm.success() )
		{
			ChamberConfiguration config = new ChamberConfiguration( this );
			LightsStatus status = new LightsStatus( vm, config.getOutputs() );
			
			// The light icon also depends on the cached dataset 8, which may be null if it has not
			// arrived yet.
			int drawableId = status.getLightStateDrawable( this, config, this.getApp().getCachedDataset( 8 ) );
			
			ImageView imageLight = (ImageView) findViewById( R.id.imageLights );
			imageLight.setImageResource( drawableId );
		}
	}


	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		boolean ret = super.onPrepareOptionsMenu( menu );
		
		hideStatusButton( menu );
		hideLogoutButton( menu );
		
		return ret;
	}

	@Override
	public void receiveDataSet( DatasetViewModel vm )
	{
		super.receiveDataSet( vm );
		
		if ( vm != null && vm.success() )
		{
			switch ( vm.getDatasetId() )
			{
			case 8:
				// The reconfiguration progress dialog closes as soon as either the temperature or
				// the lights dataset comes back.
				if(progressDialog != null)
					progressDialog.dismiss();
				updateTemp( vm );
				break;
			case 1:
				if(progressDialog != null)
					progressDialog.dismiss();
				updateLight( vm );
				break;
			// The security dataset is also handled when another screen's request delivers it;
			// login runs only after beginLoginAttempt has set loginPending.
			case 41:
				// Only attempt to log the user in if there has been a login attempt started.
				if ( loginPending )
				{
					attemptLogin();
				}
				break;
			}
		}
	}

	/**
	 * A cached dataset that exists and succeeded is returned without a new request; otherwise a
	 * read and a subscription are sent and the stale or null value is returned, and the view is
	 * filled in later by receiveDataSet.
	 */
	private DatasetViewModel setupSubscription( int dsNumber, int inter )
	{
		DatasetViewModel vm = getApp().getCachedDataset( dsNumber );
		
		if( vm == null || ! vm.success() )
		{
			getApp().sendReadRequest( dsNumber, inter );
			getApp().sendSubscribe( dsNumber, inter );
		}
		
		return vm;
	}
	
	@Override
	public void configurationUpdated()
	{
		ImageButton button = (ImageButton) findViewById( R.id.button_login );
		button.setEnabled( true );
		
		ChamberConfiguration chamberConfig = new ChamberConfiguration( this );
		// Dataset 43 is only subscribed on chamber generations 2 and above.
		if ( chamberConfig.getGeneration() >= 2 )
		{
			setupSubscription( 43, 1 );
		}

		DatasetViewModel vm = setupSubscription( 1, 3 );
		
		if ( vm != null )
		{
			updateLight( vm );
		}

		setupSubscription( 10, 3 );
		
		vm = setupSubscription( 8, 3 );
		
		if ( vm != null )
		{
			updateTemp( vm );
		}

		setupSubscription( 13, 1 );
		setupSubscription( 14, 1 );
		setupSubscription( 15, 1 );
		
		this.updateChamberTitle();
	}
	

	@Override
	protected boolean passToDrawerToggle( MenuItem item )
	{
		return false;
	}
	
	/*
	 * When the user has logged into the system this will be called to launch the MainActivity 
	 */
	protected void launchMainActivity()
	{
		// Close the login screen before starting the main activity
		this.finish();
		
		Intent dashboardActivity = new Intent(this, com.welritor.IntellusControl.activities.MainActivity.class);
		// NEW_TASK with CLEAR_TOP and CLEAR_WHEN_TASK_RESET starts the main screen at the top of
		// its task with this screen gone, so Back does not lead to the login screen.
		dashboardActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK );
		// finish() only marks the activity for closing; it is torn down after this method returns,
		// so the new activity still starts from this context.
		this.startActivity(dashboardActivity);				
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unload the login screen background image from the view
		ImageView background = (ImageView) findViewById( R.id.loginBackground );
		// Releases the background bitmap so its memory can be reclaimed, and System.gc() below
		// asks for that to happen soon.
		background.setImageBitmap( null );
	
		// Dismissing here keeps the progress dialog from outliving its window.
		if(progressDialog != null)
			progressDialog.dismiss();

		System.gc();
	}

	/*
	 * If this function is called then that means that the user has attempted to login with the wrong password and the system needs to notify them
	 */
	protected void notifyOfInvalidPassword()
	{
		Toast.makeText( this, "Password Invalid", Toast.LENGTH_LONG ).show();
	}


	@Override
	protected void processTimeout( long now )
	{ 
		super.processTimeout( now );
		
		// Show the screensaver once the user has been inactive for the timeout duration and none is showing yet
		if ( now - timeOfLastActivation > SCREENSAVER_TIMEOUT )
		{
			// The null check keeps a second screensaver from opening; the dismiss listener clears
			// it and restarts the idle clock.
			if ( screensaverDialog == null )
			{
				screensaverDialog = new ScreensaverDialog( this );
				screensaverDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss( DialogInterface dialog )
					{
						screensaverDialog = null;
						resetTimeOfLastActivation();
					}
				} );
			
				// show() can throw BadTokenException when the activity window is no longer valid;
				// the screensaver is then not shown and stays assigned, so no retry follows.
				try
				{
					screensaverDialog.show();
				}
				catch ( WindowManager.BadTokenException e )
				{
					// TODO: consider including error logging...
				}
			}
		}
	}
	
	private static final String KEY_PREFIX = "com.welritor.IntellusControl.activities.LoginActivity.";
	
	private ScreensaverDialog screensaverDialog;
	
	private static final long SCREENSAVER_TIMEOUT = 300000L;
	
	
	private void showConfigDialog()
	{
    		// A progress dialog that is already open is replaced without being dismissed.
    		progressDialog = new ProgressDialog( this );
    		progressDialog.setMessage( "Reconfiguring for new controller, please wait");
    		// The dialog closes only when a temperature or lights dataset arrives or the activity
    		// is destroyed.
    		progressDialog.setCanceledOnTouchOutside( false );
    		progressDialog.show();
	}
	
}
