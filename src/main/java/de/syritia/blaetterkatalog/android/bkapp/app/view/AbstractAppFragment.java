package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to extend from if we really want a general base to build a fragment on.
 * This right now allows to implement {@link #validateArguments()} and provides the following fields:
 * <ul>
 *     <li>{@link #mFragmentSettings} - the settings handed over as {@link android.os.Bundle}.</li>
 *     <li>{@link #settingExists(String)} - checks if a setting exists in {@link #mFragmentSettings}.</li>
 *     <li>{@link #mFragmentTitle} - the title to use in the fragment.</li>
 *     <li>{@link #mFragmentTag} - the tag to use for this fragment.</li>
 *     <li>{@link #mPackageName} - the app-package, used to detect resources.</li>
 * </ul>
 * This shortens the creation of fragments a bit and provides some checks when initializing.
 */
public abstract class AbstractAppFragment extends Fragment
{
	private static final String LOG_TAG = "AbstractAppFragment";

	/** List of fragment-close listeners. */
	protected final List<IOnFragmentCloseListener> mOnFragmentCloseListeners;

	/** The package-name of the app. */
	protected String mPackageName;

	/** Flag if an error occurred that would make dysfunctional. */
	protected boolean mHasError;

	/**
	 * The parent activity of this fragment. Provides a 'getSupportFragmentManager'.
	 */
	protected FragmentActivity mParentActivity;

	/**
	 * Settings-Bundle for this fragment. Validate against it if concrete arguments are set, using
	 * {@link #settingExists(String)}.
	 */
	protected Bundle mFragmentSettings;

	/**
	 * The title of the fragment. Will be set over a setter, to have it available in our view. Depending
	 * on the size of the view.
	 */
	protected String mFragmentTitle;

	/**
	 * The tag of the fragment. Will be set over a setter and can be used to retrieve the fragment from a {@link android.support.v4.app.FragmentManager}.
	 */
	protected String mFragmentTag;

	public AbstractAppFragment()
	{
		// Created here rather than in onCreate so listeners can be registered before the fragment
		// is attached.
		mOnFragmentCloseListeners = new ArrayList<IOnFragmentCloseListener>();
	}

	/**
	 * Class must check if arguments are valid and usable. If not it has to throw an InvalidFragmentArgumentsException.
	 * Placing settings-check empty, because maybe we just build a generic fragment, that might be suited for its client.
	 *
	 * @see #settingExists(String) to use to conveniently checking if things are ok.
	 */
	protected abstract void validateArguments() throws InvalidFragmentArgumentsException;

	@Override
	public void onCreate( Bundle pSavedInstanceState )
	{
		super.onCreate( pSavedInstanceState );

		// Without a parent activity, the arguments are never read or validated. Subclasses check
		// mHasError before using views or settings.
		mParentActivity = getActivity();
		if( mParentActivity == null )
		{
			Log.e( LOG_TAG, "Parent-Activity for SettingsFragment could not be found." );
			mHasError = true;
		}

		if( !mHasError )
		{
			// mPackageName stays null if no application is reachable. Subclasses pass it on to
			// resource lookups.
			if( getActivity() != null && getActivity().getApplication() != null )
				mPackageName = getActivity().getApplication().getPackageName();

			// This may be null when no arguments were set. settingExists then throws "No settings
			// set.".
			mFragmentSettings = getArguments();

			try
			{
				// This must run after mFragmentSettings is assigned, because settingExists reads
				// it. A failure only logs and sets mHasError; the fragment is still created.
				validateArguments();
			} catch( InvalidFragmentArgumentsException e )
			{
				mHasError = true;
				Log.e( LOG_TAG, "Arguments invalid for SettingsFragment.", e );
			}
		}
	}

	/**
	 * Removes the current fragment from the parent. Propagates every added {@link IOnFragmentCloseListener} and
	 * triggers making it known that the fragment is now closed. This with the FragmentManager.
	 */
	public void removeFromParent()
	{
		removeFromParent( false );
	}

	/**
	 * Removes the current fragment from the parent. Propagates every added {@link IOnFragmentCloseListener} and
	 * triggers making it known that the fragment is now closed. This with the FragmentManager.
	 */
	public void removeFromParent( boolean pPopBackstack )
	{
		// With no parent activity no transaction is made, but listeners below are still notified.
		if( mParentActivity != null )
		{
			// popBackStack pops the top back-stack entry, which need not be this fragment. The
			// remove branch targets this fragment only and is not added to the back stack.
			if( pPopBackstack )
				mParentActivity.getSupportFragmentManager().popBackStack();
			else
				mParentActivity.getSupportFragmentManager().beginTransaction().remove( this ).commit();
		}

		// Listeners must not register or unregister while this loop runs, because the ArrayList
		// iterator is fail-fast.
		for( IOnFragmentCloseListener cur : mOnFragmentCloseListeners )
			cur.onFragmentClose( this );
	}

	/**
	 * Adds an {@link IOnFragmentCloseListener} to this fragment.
	 * @return true in case the listener was added.
	 */
	public boolean registerOnFragmentCloseListener( IOnFragmentCloseListener pOnFragmentCloseListener )
	{
		// Null and duplicate listeners are rejected with false, so each listener is notified at
		// most once per close.
		return pOnFragmentCloseListener != null && !mOnFragmentCloseListeners.contains( pOnFragmentCloseListener )
				&& mOnFragmentCloseListeners.add( pOnFragmentCloseListener );
	}

	/**
	 * Removes an {@link IOnFragmentCloseListener} if it was added before using {@link #registerOnFragmentCloseListener(IOnFragmentCloseListener)}.
	 * @return true in case the listener was removed.
	 */
	public boolean unregisterOnFragmentCloseListener( IOnFragmentCloseListener pOnFragmentCloseListener )
	{
		// Returns false for null or for a listener that was never registered.
		return pOnFragmentCloseListener != null && mOnFragmentCloseListeners.contains( pOnFragmentCloseListener )
				&& mOnFragmentCloseListeners.remove( pOnFragmentCloseListener );
	}

	public String getFragmentTitle()
	{
		return mFragmentTitle;
	}

	public void setFragmentTitle( String pFragmentTitle )
	{
		mFragmentTitle = pFragmentTitle;
	}

	public String getFragmentTag()
	{
		return mFragmentTag;
	}

	public void setFragmentTag( String pFragmentTag )
	{
		mFragmentTag = pFragmentTag;
	}

	/**
	 * Checks if a given setting-key exists to make sure that the corresponding
	 * setting is available in the fragment-settings.
	 *
	 * @param pSettingsKey the settings-key to check for.
	 * @throws InvalidFragmentArgumentsException in case the given setting is missing.
	 */
	protected void settingExists( final String pSettingsKey ) throws InvalidFragmentArgumentsException
	{
		// The null check comes first so containsKey is never called on missing settings.
		if( mFragmentSettings == null )
			throw new InvalidFragmentArgumentsException( "No settings set." );

		if( !mFragmentSettings.containsKey( pSettingsKey ) )
			throw new InvalidFragmentArgumentsException( "Missing settings-argument: '" + pSettingsKey + "'." );
	}
}
