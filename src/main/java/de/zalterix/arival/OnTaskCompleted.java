package de.zalterix.arival;

/**
 * Callback of a background task; success tells whether the task did its work.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(boolean success);
}
