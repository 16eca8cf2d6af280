/*
 * Callback receiving an object when loading succeeds or fails.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

public interface ILoaderCallback<T> {

    void onLoadSuccess(T pObject);

    void onLoadFailed(T pObject);
}
