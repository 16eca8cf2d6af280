/*
 * Shows the setup wizard's welcome page in a WebView and covers it with a progress overlay until
 * loading completes. Resource ids are looked up by name in onCreate, and onCreateView inflates the
 * layout from them. onViewCreated finds and wires the overlay, progress bar and WebView, and
 * onActivityCreated then loads the welcome URL supplied by the wizard module. The lifecycle order
 * matters, because the URL load needs both the WebView found in onViewCreated and the module
 * fetched in onCreate.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

public class WizardWelcomeFragment extends AbstractWizardFragment {

    private final static String LAYOUT_WELCOME_FRAGMENT = "wizard_fragment_welcome";
    private final static String VIEW_WELCOME_FRAGMENT_OVERLAY_ID = "wizard_welcome_overlay";
    private final static String VIEW_WELCOME_FRAGMENT_OVERLAY_PROGRESS_ID = "wizard_welcome_overlay_progress";
    private final static String VIEW_WELCOME_FRAGMENT_WEBVIEW_ID = "wizard_welcome_webview";
    private static final String LOG_TAG = "WizardWelcomeFragment";

    /**
     * These ids are resolved at runtime by name, and each one is 0 when the named resource does
     * not exist in mPackageName.
     */
    private int layoutId;
    private int viewOverlayId;
    private int viewOverlayProgressId;
    private int viewWebviewId;
    private IWizardModule wizardModule;

    private ViewGroup mOverlayContainer;
    private ProgressBar mProgressbar;

    private WebView mWebview;

    /**
     * Holds the x position of the last ACTION_DOWN, which is shared between touch events so that
     * later events can be pinned to it.
     */
    private float downX;


    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);


        // The module is fetched here so that it is available before onActivityCreated loads the
        // URL; onResume fetches it again.
        setupDependencies();
        layoutId = getResources().getIdentifier(LAYOUT_WELCOME_FRAGMENT, "layout", mPackageName );

        viewOverlayId = getResources().getIdentifier(VIEW_WELCOME_FRAGMENT_OVERLAY_ID, "id" , mPackageName);
        viewOverlayProgressId = getResources().getIdentifier(VIEW_WELCOME_FRAGMENT_OVERLAY_PROGRESS_ID, "id" , mPackageName);

        viewWebviewId = getResources().getIdentifier(VIEW_WELCOME_FRAGMENT_WEBVIEW_ID, "id" , mPackageName);

    }

    @Override
    public void onResume() {
        super.onResume();

        setupDependencies();

    }

    private void setupDependencies() {

        // Without an attached activity whose application is a BKApplication, wizardModule keeps
        // its previous value, which can be null.
        if (getActivity() != null && getActivity().getApplication() instanceof BKApplication) {
            wizardModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideWizardModule();
        }

    }



    /**
     * No arguments are required, so nothing is checked.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // An id of 0 means the layout was not found, so the superclass view is used instead.
        return layoutId != 0 ? inflater.inflate(layoutId, container, false) :
                super.onCreateView(inflater, container, savedInstanceState);
    }




    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

        // The error flag comes from the superclass. When it is set, no views are wired and
        // mWebview stays null, which also skips the URL load later.
        if( !mHasError ){

            View viewOverlay = view.findViewById( viewOverlayId );
            // The instanceof checks also reject null, so a missing view or a view of another type
            // simply leaves its field unset.
            if( viewOverlay instanceof ViewGroup ){
                mOverlayContainer = (ViewGroup)viewOverlay;
            }

            View viewProgress = view.findViewById( viewOverlayProgressId );
            if( viewProgress instanceof ProgressBar ){
                mProgressbar = (ProgressBar)viewProgress;
            }

            View viewWebview = view.findViewById( viewWebviewId );
            if( viewWebview instanceof WebView ){
                mWebview = (WebView)viewWebview;
                mWebview.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {

                        // At 100 the overlay is removed and the page is shown. Below that, for
                        // example at 40, the overlay is made visible, the bar shows 40, and the
                        // WebView stays INVISIBLE so that it keeps its layout space.
                        if(newProgress == 100){
                            mOverlayContainer.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                        }else if(mProgressbar != null){
                            if(mOverlayContainer.getVisibility() == View.GONE){
                                mOverlayContainer.setVisibility(View.VISIBLE);
                            }
                            mProgressbar.setProgress(newProgress);
                            view.setVisibility(View.INVISIBLE);
                        }

                        super.onProgressChanged(view, newProgress);
                    }

                });
                mWebview.setHorizontalScrollBarEnabled(false);

                mWebview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Moves, ups and cancels get their x replaced by the down position, so
                            // the WebView sees only vertical movement and cannot scroll sideways.
                            // Returning false lets the WebView still handle every event.
                            case MotionEvent.ACTION_DOWN:
                                downX = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_CANCEL:
                                event.setLocation(downX, event.getY());
                                break;
                        }
                        return false;
                    }
                });
                mWebview.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links open inside this same WebView rather than being handed to another
                        // app.
                        view.loadUrl(url);
                        return false;
                    }
                });
                mWebview.getSettings().setJavaScriptEnabled(true);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(mWebview != null){
            // This runs after onViewCreated in the fragment lifecycle, so mWebview is already set
            // whenever the view was wired.
            mWebview.loadUrl(wizardModule.getWelcomeUrl());
        }
    }
}
