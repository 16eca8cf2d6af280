/*
 * Shows a username/password form that either sits inside a wizard or stands alone with a toolbar,
 * and it finds its layout and view ids by resource name at runtime. onCreate picks the layout from
 * the "argLoginIsWizard" argument and resolves every id. onCreateView inflates the layout,
 * onViewCreated binds the widgets and fills in translated texts and any credentials passed as
 * arguments, and onActivityCreated then calls update to match the enabled state to the login
 * module. Taps arrive in onClick, which compares the view id with the resolved ids to log in, log
 * out or open the password-reset URL from settings.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

public class LoginFragment extends AbstractWizardFragment implements View.OnClickListener {
    private static final String LOG_TAG = "LoginFragment";
    /**
     * These are resource names, not ids: onCreate turns them into ints with getIdentifier, which
     * yields 0 when a name does not exist in mPackageName.
     */
    private static final String VIEW_ID_WIZARD = "wizard_fragment_login";
    private static final String VIEW_ID_STANDALONE = "login_fragment";
    private static final String VIEW_TOOLBAR_ID = "login_fragment_toolbar";
    private static final String VIEW_PWFORGOTTEN_ID = "login_fragment_button_pwforgotten";
    private static final String VIEW_DESCRIPTION_ID = "login_fragment_text_description";
    private static final String VIEW_USERNAME_ID = "login_fragment_edit_username";
    private static final String VIEW_PASSWORD_ID = "login_fragment_edit_password";
    private static final String VIEW_LOGIN_ID = "login_fragment_button_login";
    private static final String VIEW_LOGOUT_ID = "login_fragment_button_logout";
    private View mRootView;
    private Toolbar mToolbar;
    /**
     * Layout resource id used by onCreateView; 0 means the name was not found or onCreate skipped
     * resolution, and then nothing is inflated.
     */
    private int mViewId;
    /**
     * Stays 0 in wizard mode because only the standalone branch of onCreate resolves it, so
     * onViewCreated skips toolbar setup there.
     */
    private int mViewToolbarId;
    private int mViewPwForgottonId;
    private TextView mTextDescription;
    private int mViewDescriptionTextId;
    private EditText mEditUsername;
    private int mViewUsernameEditId;
    private EditText mEditPassword;
    private int mViewPasswordEditId;
    private Button mButtonLogin;
    private int mViewLoginButtonId;
    private Button mButtonLogout;
    private int mViewLogoutButtonId;
    private Button mButtonPwForgotten;
    /**
     * Read from the arguments in onCreate; true selects the wizard layout, which has no toolbar.
     */
    public boolean mIsWizardFragment;
    private int mImageCloseId;
    /**
     * setupDependencies sets these three only when the application is a BKApplication;
     * onViewCreated, update and onClick call into them directly, so they must be set by then.
     */
    private ILoginModule loginModule;
    private ILocalizationModule localizationModule;
    private ISettingsModule settingsModule;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // mHasError comes from the base class; when it is already set, nothing is resolved and
        // mViewId stays 0, so onCreateView also fails.
        if (!mHasError) {
            setupDependencies();

            // Fragment arguments must exist here; a missing flag defaults to standalone mode.
            mIsWizardFragment = getArguments().getBoolean("argLoginIsWizard", false);

            if (mIsWizardFragment) {
                mViewId = getResources().getIdentifier(VIEW_ID_WIZARD, "layout", mPackageName);
            } else {
                mViewId = getResources().getIdentifier(VIEW_ID_STANDALONE, "layout", mPackageName);
                // Only the standalone layout has a toolbar whose id needs looking up.
                mViewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);
            }

            mViewDescriptionTextId = getResources().getIdentifier(VIEW_DESCRIPTION_ID, "id", mPackageName);
            mViewUsernameEditId = getResources().getIdentifier(VIEW_USERNAME_ID, "id", mPackageName);
            mViewPasswordEditId = getResources().getIdentifier(VIEW_PASSWORD_ID, "id", mPackageName);
            mViewLoginButtonId = getResources().getIdentifier(VIEW_LOGIN_ID, "id", mPackageName);
            mViewLogoutButtonId = getResources().getIdentifier(VIEW_LOGOUT_ID, "id", mPackageName);

            mViewPwForgottonId = getResources().getIdentifier(VIEW_PWFORGOTTEN_ID, "id", mPackageName);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The modules are fetched from the app module again on every resume, not only in onCreate.
        this.setupDependencies();
    }

    private void setupDependencies() {
        // Both checks guard the casts; if either fails, the module fields keep their previous
        // values, which are null on the first call.
        if (getActivity() != null && getActivity().getApplication() instanceof BKApplication) {
            this.localizationModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideLocalizationModule();
            this.settingsModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideSettingsModule();
            this.loginModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideLoginModule();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset first so that a failed inflation returns null rather than a view from an earlier
        // call.
        mRootView = null;
        if (mViewId != 0) {
            mRootView = inflater.inflate(mViewId, container, false);
        }

        // A null root covers both an unresolved layout name (id 0) and an inflation that yields
        // nothing; the flag stops onViewCreated and onActivityCreated from touching the view.
        if (mRootView == null) {
            Log.e(LOG_TAG, "Could not find view by id: " + mViewId);
            mHasError = true;
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {

            // getIdentifier returns 0 for unknown names, so the > 0 test skips the toolbar when
            // the standalone layout lacks that id; wizard mode never sets the id.
            if (!mIsWizardFragment && mViewToolbarId > 0) {
                View tmpView = view.findViewById(mViewToolbarId);

                if (tmpView instanceof Toolbar) {
                    mToolbar = (Toolbar) tmpView;

                    mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);

                    Drawable toolbarIcon;

                    // The getDrawable overload that takes a theme exists only from API 21, so
                    // older devices use the one-argument form.
                    if (Build.VERSION.SDK_INT < 21) {
                        toolbarIcon = getResources().getDrawable(mImageCloseId);
                    } else {
                        toolbarIcon = getResources().getDrawable(mImageCloseId, null);
                    }

                    if (toolbarIcon != null) {
                        toolbarIcon.setVisible(false, true);
                        mToolbar.setNavigationIcon(toolbarIcon);
                    }

                    // The navigation (close) icon removes this fragment through the base class's
                    // removeFromParent.
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeFromParent();
                        }
                    });


                    // mFragmentTitle comes from the base class; a null or empty title leaves the
                    // toolbar title that the layout defines.
                    if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                        mToolbar.setTitle(mFragmentTitle);
                    }

                }
            }

            // A widget is bound only when its resolved id finds a view of the expected type, so a
            // layout without it leaves the field null; update null-checks each of these fields.
            View tmpView = view.findViewById(mViewDescriptionTextId);

            if (tmpView instanceof TextView) {
                mTextDescription = (TextView) tmpView;
                mTextDescription.setText(localizationModule.translate("login.fragment.text.description.text"));
            }


            tmpView = view.findViewById(mViewUsernameEditId);

            if (tmpView instanceof EditText) {
                mEditUsername = (EditText) tmpView;
                mEditUsername.setHint(localizationModule.translate("login.fragment.edit.username.hint"));
            }

            tmpView = view.findViewById(mViewPasswordEditId);

            if (tmpView instanceof EditText) {
                mEditPassword = (EditText) tmpView;
                mEditPassword.setHint(localizationModule.translate("login.fragment.edit.password.hint"));
                // Sets the password field's typeface explicitly to the platform default, replacing
                // whatever typeface the layout or input type gave it.
                mEditPassword.setTypeface(Typeface.DEFAULT);
            }

            tmpView = view.findViewById(mViewLoginButtonId);

            if (tmpView instanceof Button) {
                mButtonLogin = (Button) tmpView;
                mButtonLogin.setText(localizationModule.translate("login.fragment.btn.login"));
                mButtonLogin.setOnClickListener(this);
            }

            tmpView = view.findViewById(mViewLogoutButtonId);

            if (tmpView instanceof Button) {
                mButtonLogout = (Button) tmpView;
                mButtonLogout.setText(localizationModule.translate("login.fragment.btn.logout"));
                mButtonLogout.setOnClickListener(this);
            }

            tmpView = view.findViewById(mViewPwForgottonId);

            if (tmpView instanceof Button) {
                // A null translation means there is no label for this key, so the button is hidden
                // (INVISIBLE keeps its space in the layout); it still gets the click listener.
                String myButtonLabel = localizationModule.translate("login.fragment.btn.pwforgotten");
                mButtonPwForgotten = (Button) tmpView;

                if (myButtonLabel != null) {
                    mButtonPwForgotten.setText(myButtonLabel);
                } else {
                    mButtonPwForgotten.setVisibility(View.INVISIBLE);
                }
                mButtonPwForgotten.setOnClickListener(this);
            }

            // Credentials are filled in only when both keys are present; one key without the other
            // fills neither field.
            if (getArguments().containsKey(ILoginModule.LOGIN_ARGUMENT_USERNAME) && getArguments().containsKey(ILoginModule.LOGIN_ARGUMENT_PASSWORD)) {

                if (mEditUsername != null) {
                    mEditUsername.setText(getArguments().getString(ILoginModule.LOGIN_ARGUMENT_USERNAME));
                }

                if (mEditPassword != null) {
                    mEditPassword.setText(getArguments().getString(ILoginModule.LOGIN_ARGUMENT_PASSWORD));
                }
            }

            if (mEditUsername != null) {
                mEditUsername.requestFocus();
            }
        }
    }

    /**
     * Matches the form to the login state. When a user is logged in, it shows that user's stored
     * username and password, locks both inputs and enables only Logout. Otherwise it empties and
     * unlocks the inputs and enables Login and password reset. Each widget is touched only if it
     * was bound.
     */
    public void update() {


        if (mButtonPwForgotten != null) {
            // The reset button is visible only when both the reset-URL setting and its label
            // translation exist; a null from either lookup hides it. update runs after
            // onViewCreated, so this check sets the final visibility.
            if (settingsModule.getSetting("url.forgottenpw") != null && localizationModule.translate("login.fragment.btn.pwforgotten") != null) {
                mButtonPwForgotten.setVisibility(View.VISIBLE);
            } else {
                mButtonPwForgotten.setVisibility(View.INVISIBLE);
            }
        }

        if (loginModule.isLoggedIn()) {
            if (mEditUsername != null) {
                mEditUsername.setText(loginModule.getCurrentUser().getUsername());
                mEditUsername.setEnabled(false);
            }

            if (mEditPassword != null) {
                mEditPassword.setText(loginModule.getCurrentUser().getPassword());
                mEditPassword.setEnabled(false);
            }

            if (mButtonLogin != null) {
                mButtonLogin.setEnabled(false);
            }

            if (mButtonLogout != null) {
                mButtonLogout.setEnabled(true);
            }

            if (mButtonPwForgotten != null) {
                mButtonPwForgotten.setEnabled(false);
            }

        } else {
            if (mEditUsername != null) {
                mEditUsername.setText("");
                mEditUsername.setEnabled(true);
            }

            if (mEditPassword != null) {
                mEditPassword.setText("");
                mEditPassword.setEnabled(true);
            }

            if (mButtonLogin != null) {
                mButtonLogin.setEnabled(true);
            }

            if (mButtonLogout != null) {
                mButtonLogout.setEnabled(false);
            }

            if (mButtonPwForgotten != null) {
                mButtonPwForgotten.setEnabled(true);
            }
        }
    }

    /**
     * onActivityCreated comes after onViewCreated in the fragment lifecycle, so update sees the
     * bound widgets.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mHasError) {
            this.update();
        }
    }

    /**
     * Accepts any arguments; onCreate reads the wizard flag itself, with a default of false.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {

    }

    /**
     * Compares the tapped view's id with the ids resolved in onCreate; a null view or any other id
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == mViewLoginButtonId) {

            // Both fields are checked before the result is used, so an empty username and an empty
            // password each show their own error at the same time.
            boolean myHasError = false;

            if (mEditUsername == null || mEditUsername.getText() == null || mEditUsername.getText().toString().isEmpty()) {
                myHasError = true;

                if (mEditUsername != null) {
                    mEditUsername.setError(localizationModule.translate("login.error.username.empty"));
                }
            }

            if (mEditPassword == null || mEditPassword.getText() == null || mEditPassword.getText().toString().isEmpty()) {
                myHasError = true;

                if (mEditPassword != null) {
                    mEditPassword.setError(localizationModule.translate("login.error.password.empty"));
                }
            }

            if (!myHasError) {
                loginModule.login(mEditUsername.getText().toString(), mEditPassword.getText().toString());
            }

        } else if (v != null && v.getId() == mViewLogoutButtonId) {
            // Sends the username field's text, which update fills from the current user, together
            // with the "bkudid" setting; the username field must be bound.
            loginModule.logout(mEditUsername.getText().toString(), settingsModule.getSetting("bkudid"));
        } else if (v != null && v.getId() == mViewPwForgottonId) {

            String myUrl = settingsModule.getSetting("url.forgottenpw");

            // Without a configured reset URL the tap is ignored; otherwise the URL goes to an app
            // that handles ACTION_VIEW.
            if (myUrl != null) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
                startActivity(webIntent);
            }
        }
    }
}
