package de.syritia.blaetterkatalog.android.bkapp.login.model;

/**
 * Interface for receiving results of a login/logout.
 */
public interface ILoginListener {

    /**
     * Called when a login was not successfull.
     *
     * @param pErrorCode Errorcode of the failed login.
     */
    public void onLoginFailure(String pErrorCode);

    /**
     * Called when a login was successfull.
     */
    public void onLoginSuccess();

    /**
     * Called when a logout was not successfull.
     *
     * @param pErrorCode Errorcode of the failed logout.
     */
    public void onLogoutFailure(String pErrorCode);

    /**
     * Called when a logout was successfull.
     */
    public void onLogoutSuccess();

}
