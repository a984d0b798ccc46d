/*
 * Screen that lets the user type an introduction and send a crash report. Tapping the send button
 * starts a background task that shows a progress dialog, calls DebugLog.sendCrashReport, and then
 * either shows an error alert or shows a toast and finishes the screen.
 */
package com.dalnono.prontoapp.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.util.DebugLog;

public class CrashlogActivity extends BaseActivity {

	private Button bSend;
	private EditText mIntro;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crashlogreport);
		setOnClickListeners(new int[]{R.id.crashsend});
		mIntro = (EditText) findViewById(R.id.crashintro);
		mIntro.requestFocus();
	}
	
	/**
	 * Set before super.onDestroy so a task finishing later knows the window is gone.
	 */
	private boolean destroyed = false;

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Subscribes to nothing extra, so there are no extra broadcasts to handle.
	 */
	protected void onProntoBroadcast(Context theContext, Intent theIntent) {}
	
	private void doCrashSend() { 
		new AsyncTask() {
			ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(CrashlogActivity.this);
				mProgressDialog.setMessage(CrashlogActivity.this.getResources().getString(R.string.textFileUploadInProgress));
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Object result) {
				// The progress dialog is left alone here, because its window has already gone with
				// the activity.
				if (destroyed) {
					// its window is gone with the screen
					return;
				}
				mProgressDialog.dismiss();
				if (result instanceof Throwable) {
					// The failure's toString, exception class plus message, becomes the error
					// code, shown only when detail display is enabled.
					showErrorAlert(R.string.operationFailed, ((Throwable) result).toString());
					return;
				}
				Toast toast = android.widget.Toast.makeText(CrashlogActivity.this, CrashlogActivity.this.getString(R.string.crashlogs_has_been_sent), android.widget.Toast.LENGTH_SHORT);
				toast.show();
				CrashlogActivity.this.finish();
			}

			@Override
			protected Object doInBackground(Object... params) {
				// The inner catch handles exceptions; the outer one also catches Errors, so every
				// failure reaches onPostExecute as a Throwable result instead of ending the task.
				try {
					try {
						DebugLog.sendCrashReport(CrashlogActivity.this, true, mIntro.getText().toString());
					} catch (Exception e)
					{
						e.printStackTrace();
						return e;
					}
					// Any non-Throwable result counts as success in onPostExecute.
					return true;
				} catch (Throwable e)
				{
					e.printStackTrace();
					return e;
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.crashsend:
			doCrashSend();
			break;

		default:
			break;
		}

	}
	

}
