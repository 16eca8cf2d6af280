/*
 * Checked exception with a message; AppModule.init catches it per module.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.exception;

public class ModuleInitException extends Exception {


    public ModuleInitException(String errorMessage) {
        super(errorMessage);
    }
}
