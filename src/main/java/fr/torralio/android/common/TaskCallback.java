package fr.torralio.android.common;

/**
 * Receives a task's start and completion notifications and its result. T is the result type.
 */
public interface TaskCallback<T> {
	
    /**
     * Invoked when the result is available.
     */
    void onResult(T result);

	/**
	 * Invoked on loading start.
	 */
	void onStart();

	/**
	 * Invoked on loading completed.
	 */
	void onComplete();

}
