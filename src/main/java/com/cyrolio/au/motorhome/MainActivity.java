/*
 * Game activity that hands itself to the application as the active activity before the inherited
 * creation runs.
 */
package com.cyrolio.au.motorhome;

import android.os.Bundle;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;

import org.velritor.nme.GameActivity;

public class MainActivity extends GameActivity
{
	
	private static MainActivity mSelf = null;


	public MainActivity()
	{
		super();
		// Each construction overwrites this static, so getInstance returns the latest instance, or
		// null before any exists.
		mSelf = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The modules reach their context through the active activity.
		((BKApplication) getApplication()).setActiveActivity(this);
		super.onCreate(savedInstanceState);
	}

	public static MainActivity getInstance()
	{
		return mSelf;
	}
	
	
}
