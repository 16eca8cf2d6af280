/*
 * Lifecycle callbacks of a background task: start, progress values, boolean result.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.model;

public interface ITaskExecutor {

    void onTaskStart(String... params);

    void onTaskFinish(Boolean result);

    void onTaskProgress(Integer progress);

}
