package com.cyrolio.au.motorhome;

import org.velritor.nme.GameActivity;

public class MainActivity extends GameActivity
{
	
	private static MainActivity mSelf = null;


	public MainActivity()
	{
		super();
		// Holds the most recently constructed instance; getInstance returns null until one exists.
		mSelf = this;
	}
	
	public static MainActivity getInstance()
	{
		return mSelf;
	}
	
	
}
