/*
 * A progress listener that also takes a task count and marks finished steps.
 */
package app.payment;

public interface SizedProgressListener extends ProgressListener {

	void setTaskCount(int i);

	void markStepDone();
}
