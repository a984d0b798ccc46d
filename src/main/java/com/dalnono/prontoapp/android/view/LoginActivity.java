/*
 * Runs the login screen. Once the service connects, it fills the server, secure-mode, user name
 * and password fields from AppSettings. It then sends logins to Core and reacts to Core's
 * loginStarted and loginCompleted broadcasts with a progress dialog and error alerts. checkState
 * is the shared decision point, called from onStart, on service connection, after a login request
 * and when a login completes. An active session hands off to MainActivity and closes this screen,
 * while a pending login shows the dialog. Each edit of the server text asks Core for that server's
 * features, and the listFeaturesCompleted reply shows or hides the Signup button.
 */
package com.dalnono.prontoapp.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.AppSettings;
import com.dalnono.prontoapp.android.svc.Core;
import com.dalnono.prontoapp.android.svc.Notifier;
import com.dalnono.prontoapp.android.svc.WebViewManager;
import com.dalnono.prontoapp.android.util.DebugLog;

public class LoginActivity extends BaseActivity implements TextWatcher
{
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private EditText mServerEditText;
	/**
	 * Its checked state is passed to login, signup and feature lookups alike.
	 */
	private CheckBox mSecure;
	/**
	 * Shared by both login paths: the one this screen starts and the loginStarted broadcast.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Each of these three URLs is null when no string resource of that name exists, and that also
	 * keeps its link hidden.
	 */
	private String signupURL;
	private String recoveryURL;
	private String feedbackURL;

    /**
     * {@inheritDoc}
     */
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.login );

		// Only these two buttons reach onClick; the public on...Click methods below serve the
		// customer links.
		setOnClickListeners( new int[] {R.id.loginButton, R.id.signup} );
        setSuppressErrorAlerts( true );

		mServerEditText = (EditText)findViewById( R.id.login_server );
		mSecure = (CheckBox)findViewById( R.id.login_securely );
		mUserNameEditText = (EditText)findViewById( R.id.login_username );
		mPasswordEditText = (EditText)findViewById( R.id.login_password );
		
		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setMessage( getResources().getString( R.string.messageLoginInProgress ) );
		// Cancelling closes the dialog but does not stop the login in progress; it only turns off
		// auto-login.
		mProgressDialog.setCancelable( true );
		mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface aDialog )
				{
					// if cancelled, disable autologin next time
					AppSettings.setAutoLogin( false );
				}
			} );

        // Every change to the server text, including the setText in onProntoServiceConnected, ends
        // in afterTextChanged and a Core.listFeatures call.
        mServerEditText.addTextChangedListener( this );
		subscribeToProntoEvent( Core.Broadcast.loginStarted );
		subscribeToProntoEvent( Core.Broadcast.loginCompleted );
		subscribeToProntoEvent( Core.Broadcast.listFeaturesCompleted );

		signupURL = getCustParameter( "signupURL" );
		recoveryURL = getCustParameter( "recoveryURL" );
		feedbackURL = getCustParameter( "feedbackURL" );
		
		// For example, with no signupURL resource getCustParameter returns null and the link is
		// GONE.
		findViewById( R.id.cust_signup ).setVisibility( signupURL != null?View.VISIBLE:View.GONE );
		findViewById( R.id.cust_passwordRecovery ).setVisibility( recoveryURL != null?View.VISIBLE:View.GONE );
		findViewById( R.id.cust_feedback ).setVisibility( feedbackURL != null?View.VISIBLE:View.GONE );
    }
	
	@Override
	public void onProntoServiceConnected()
	{
		int id;

		// getIdentifier returns 0 when no such resource exists, in which case the saved setting
		// and the visible checkbox are left alone.
		id = getResources().getIdentifier( "serverSecurity", "string", getPackageName() );
		if( id != 0 )
		{
			// Lower-casing first means "On" or "ON" enable secure mode; any other value disables
			// it.
			AppSettings.setSecureMode( "on".equals( getString( id ).toLowerCase() ) );
			mSecure.setVisibility( View.GONE );
		}
		id = getResources().getIdentifier( "serverName", "string", getPackageName() );
		if( id != 0 )
		{
			AppSettings.setServerAddress( getString( id ) );
			// The field is hidden but still receives the fixed address at the setText below, so
			// doLogin reads it from there.
			mServerEditText.setVisibility( View.GONE );
		}

		mUserNameEditText.setText( AppSettings.getUserName() );
		mPasswordEditText.setText( AppSettings.getPassword() );
		mServerEditText.setText( AppSettings.getServerAddress() );
		mSecure.setChecked( AppSettings.getSecureMode() );

		// The check in onStart can run before the service is connected and then only logs, so it
		// is repeated here.
		checkState();
	}
	
	@Override
	protected void onDestroy()
	{
		mProgressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		checkState();
	}

	/**
	 * A session in progress is tested before a login in progress, so an active session always
	 * leaves this screen. When neither holds, nothing changes, and the dialog is not hidden here.
	 */
	private void checkState()
	{
		if( !isServiceConnected() )
		{
			log( "service has not been connected yet" );
		}
		else if( Core.isSessionInProgress() )
		{
			Intent toMain = new Intent( this, MainActivity.class );
			// Copies the extras of the launch intent, so MainActivity's jumpTo or callTo extras
			// given to this screen reach MainActivity.
			toMain.putExtras( getIntent() );
			startActivity( toMain );
			finish();
		}
		else if( Core.isLoginInProgress() )
		{
			mProgressDialog.show();
		}
	}
	
	/**
	 * Returns null when the package has no string resource named nm.
	 */
	private String getCustParameter( String nm )
	{
		int id = getResources().getIdentifier( nm, "string", getPackageName() );
		return id != 0?getString( id ):null;
	}
	/**
	 * Returns 0 when no id resource named nm exists.
	 */
	private int getCustID( String nm )
	{
		return getResources().getIdentifier( nm, "id", getPackageName() );
	}

    @Override
    public void onProntoBroadcast( Context aContext, Intent anIntent )
    {
    	// A non-null "signup" pre-session feature makes the button VISIBLE; null hides it.
    	if( Core.Broadcast.listFeaturesCompleted.equals( anIntent.getAction() ) )
    	{
    		// show or hide "Signup" button depending on the server's pre-session features
			findViewById( R.id.signup ).setVisibility( 
					Core.getPreSessionFeature( "signup" ) != null?View.VISIBLE:View.GONE );
    	}
    	else if( Core.Broadcast.loginStarted.equals( anIntent.getAction() ) )
		{
			mProgressDialog.show();
		}
		else if( Core.Broadcast.loginCompleted.equals( anIntent.getAction() ) )
		{
			mProgressDialog.hide();

			String s = anIntent.getStringExtra( Core.Extra.errorText );
			if( s != null )
			{
				// An error title of noNetworkError is chosen when there is no network, loginFailed
				// otherwise; s is the error text carried by the broadcast.
				showErrorAlert( !Core.isNetworkConnected()?R.string.noNetworkError:R.string.loginFailed, s );
			}
			// After a successful login the session is in progress, so checkState moves on to
			// MainActivity.
			checkState();
		}
    }

	@Override
	public void onClick( View aView )
	{
		switch( aView.getId() )
		{
		case R.id.signup:
			// Sends the current server text and secure flag so the account is created on the same
			// server; the result returns in onActivityResult.
			startActivityForResult( new Intent( this, SignupActivity.class )
								.putExtra( SignupActivity.Extra.serverName, mServerEditText.getText().toString() ) 
								.putExtra( SignupActivity.Extra.securely, mSecure.isChecked() ),
							SignupActivity.REQUEST_CODE );
			break;
		case R.id.loginButton:
			doLogin();
			break;
		default:
			// never happens
		}
	}
	
	public void onSignupClick( View aView )
	{
		WebViewManager.openURL( this, signupURL );
	}
	public void onPasswordRecoveryClick( View aView )
	{
		WebViewManager.openURL( this, recoveryURL );
	}
	public void onFeedbackClick( View aView )
	{
		WebViewManager.openURL( this, feedbackURL );
	}

	@Override
	protected void onActivityResult( int aRequest, int aResult, Intent aData )
	{
		// Any result other than RESULT_OK, such as the user backing out of signup, is ignored.
		if( aResult == RESULT_OK )
		{
			switch( aRequest )
			{
			case SignupActivity.REQUEST_CODE:
				mUserNameEditText.setText( aData.getStringExtra( 
						SignupActivity.Extra.resultUserName ) );
				mPasswordEditText.setText( aData.getStringExtra( 
						SignupActivity.Extra.resultPassword ) );
				// Server and secure flag still come from this screen's fields, the same values
				// handed to SignupActivity unless edited meanwhile.
				doLogin();
					// if signup was successful, login.
				break;
			default:
			}
		}
	}
	
	/**
	 * The server is checked first, so an empty server reports errorServerEmpty even when name and
	 * password are empty too. Credentials are saved before Core.login, so they are prefilled next
	 * time even if this login fails.
	 */
	private void doLogin()
	{
		String login = mUserNameEditText.getText().toString();
		String pass = mPasswordEditText.getText().toString();
		String server = mServerEditText.getText().toString();
		boolean secure = mSecure.isChecked();
		if( TextUtils.isEmpty( server ) )
		{
			showErrorAlert( R.string.errorServerEmpty, null );
		}
		else if( validate( login, pass ) )
		{
			AppSettings.setLoginData( server, secure, login, pass );
			Core.login( server, secure, login, pass );
			checkState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean result;

		// Returning false keeps the menu from being shown while crash-log sending is off.
		if( !AppSettings.isSendCrashLog() )
		{
			result = false;
		}
		else
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( R.menu.login_screen_menu, menu );
			
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem aMenuItem )
	{
		boolean result = false;

		switch( aMenuItem.getItemId() )
		{
		case R.id.loginMenuReport:
			try
			{
				// Any Throwable from sending the report is caught and printed, and the item still
				// counts as handled.
				DebugLog.sendCrashReport( this, false, null );
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
			result = true;
			break;
			
		case R.id.logout:
			Core.logout();
			// The status notification is cancelled before the process is killed on the next line.
			Notifier.cancelStatus();
			android.os.Process.killProcess( android.os.Process.myPid() );
			result = true;
			break;
		}

		return result;
	}

	/**
	 * Only checks that neither value is empty; on failure it shows the alert and returns false.
	 */
	private boolean validate( String aLogin, String aPassword )
	{
		boolean result = false;
		int errorString = 0;
		
		if( TextUtils.isEmpty( aLogin ) || TextUtils.isEmpty( aPassword ) )
		{
			errorString = R.string.errorLoginEmptyNameOrPassword;
		}
		
		if( errorString != 0 )
		{
			showErrorAlert( errorString, null );
		}
		else
		{
			result = true;
		}
		return result;
	}

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
    }

    @Override
    public void afterTextChanged( Editable editable )
    {
    	// Runs on every keystroke: typing "ab" issues two lookups, for "a" and then "ab", each
    	// with the current checkbox state.
    	Core.listFeatures( editable.toString(), mSecure.isChecked() );
    }
}
