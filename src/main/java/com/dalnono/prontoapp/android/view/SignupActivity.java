/*
 * Runs the account creation screen. The form is checked locally, then Core.signup is called with
 * the server name and secure flag from the launching intent. The result arrives as a
 * signupCompleted broadcast. On success the activity returns the new user name and password with
 * RESULT_OK and finishes; on error it shows an alert and stays open for another try.
 */
package com.dalnono.prontoapp.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Core;

public class SignupActivity extends BaseActivity
{
    public static class Extra
	{
		public static final String serverName = "serverName";
		public static final String securely = "securely";
		public static final String resultUserName = "resultUserName";
		public static final String resultPassword = "resultPassword";
	}

	/**
	 * The request code LoginActivity passes to startActivityForResult and matches in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE = 1391;
	
	private EditText mUserName;
	private EditText mRealName;
	private EditText mPassword1;
	private EditText mPassword2;
	private ProgressDialog mProgressDialog;

    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.sign_up );
		setOnClickListeners( new int[] { R.id.sign_up_button } );
		
		mUserName = (EditText)findViewById( R.id.signup_username );
		mRealName = (EditText)findViewById( R.id.signup_realname );
		mPassword1 = (EditText)findViewById( R.id.signup_pass1 );
		mPassword2 = (EditText)findViewById( R.id.signup_pass2 );
		
		mProgressDialog = new ProgressDialog( this );
		mProgressDialog.setMessage( getResources().getString( R.string.accountCreationInProgress ) );
		// Not cancelable, so the user waits for the signupCompleted broadcast.
		mProgressDialog.setCancelable( false );
		
		subscribeToProntoEvent( Core.Broadcast.signupCompleted );
	}
	
	@Override
	public void onProntoServiceConnected()
	{
	}
	
    @Override
    public void onProntoBroadcast( Context aContext, Intent anIntent )
    {
    	if( Core.Broadcast.signupCompleted.equals( anIntent.getAction() ) )
    	{
    		mProgressDialog.dismiss();
			
			String error = anIntent.getStringExtra( Core.Extra.errorText );
			// A null errorText means the signup succeeded.
			if( error == null )
			{
				setResult( RESULT_OK, new Intent()
									.putExtra( Extra.resultUserName, mUserName.getText().toString() )
									.putExtra( Extra.resultPassword, mPassword1.getText().toString() ) );
				finish();
			}
			else
			{
				showErrorAlert( R.string.signupFailed, error );
			}
    	}
    }

	@Override
	public void onClick( View aView )
	{
		switch( aView.getId() )
		{
		case R.id.sign_up_button:
			if( validate() )
			{
				mProgressDialog.show();
				// The secure flag defaults to false when the intent does not carry it.
				Core.signup( getIntent().getStringExtra( Extra.serverName ), 
							getIntent().getBooleanExtra( Extra.securely, false ),
							mUserName.getText().toString(), mPassword1.getText().toString(),
							mRealName.getText().toString() );
			}
			break;
		default:
			// never happens
		}
	}

	/**
	 * Checks run in order and only the first failure is reported. For example, an empty user name
	 * together with mismatched passwords shows only no_username_set. The second password is only
	 * compared with the first, so leaving it empty while the first is filled reports
	 * no_passwords_match.
	 */
	private boolean validate()
	{
		int errorString = 0;
		boolean hasError = true;
		
		if( TextUtils.isEmpty( mUserName.getText() ) )
		{
			errorString = R.string.no_username_set;
		}
		else if( TextUtils.isEmpty( mRealName.getText() ) )
		{
			errorString = R.string.no_realname_set;
		}
		else if( TextUtils.isEmpty( mPassword1.getText() ) )
		{
			errorString = R.string.no_password_set;
		}
		else if( mUserName.getText().toString().contains( " " ) )
		{
			errorString = R.string.invalid_username;
		}
		else if( !mPassword1.getText().toString().equals( mPassword2.getText().toString() ) )
		{
			errorString = R.string.no_passwords_match;
		}
		else
		{
			// all good!
			hasError = false;
		}
		
		if( errorString != 0 )
		{
			showErrorAlert( errorString, null );
		}
		
		return !hasError;
	}
}
