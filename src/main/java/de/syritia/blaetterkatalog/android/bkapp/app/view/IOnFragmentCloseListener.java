package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.support.v4.app.Fragment;

/**
 * Listener interface for fragments. To be able to have components that are interested in the state of a fragment. Makes it able
 * to remove a fragment on some other dialog, and notifying the original client for action. Like putting something away, or triggering something.
 */
public interface IOnFragmentCloseListener
{
	/** Triggered when fragment is closed. */
	public void onFragmentClose( Fragment pFragment );
}
