/*
 * Checked exception that carries only a message string, with no cause.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.exception;

public class InvalidFragmentArgumentsException extends Exception {

    public InvalidFragmentArgumentsException(String errorMessage) {
        super(errorMessage);
    }

}
