/*
 * Base class for wizard pages that adds a shared toolbar field; its argument check always throws
 * InvalidFragmentArgumentsException, so a subclass must override validateArguments to pass
 * validation.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.model;

import android.support.v7.widget.Toolbar;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;

public abstract class AbstractWizardFragment extends AbstractAppFragment {

    protected Toolbar mToolbar;

    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {

        throw new InvalidFragmentArgumentsException("Stub!");
    }

}
