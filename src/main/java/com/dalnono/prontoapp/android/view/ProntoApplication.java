/*
 * Starts the Core service when the application is created and stops it on terminate, exposing the
 * single instance through getInstance.
 */
package com.dalnono.prontoapp.android.view;

import android.app.Application;
import android.content.Intent;

import com.dalnono.prontoapp.android.svc.Core;

public class ProntoApplication extends Application
{
	private static ProntoApplication instance;
	
	public ProntoApplication()
	{
		super();
		// Set in the constructor, so it is available before onCreate; it is null again after
		// onTerminate.
		instance = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startService( new Intent(this, Core.class) );
	}

	@Override
	public void onTerminate()
	{
		stopService( new Intent(this, Core.class) );
		instance = null;
		super.onTerminate();
	}

	public static ProntoApplication getInstance()
	{
		return instance;
	}
}
