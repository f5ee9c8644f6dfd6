/*
 * A unit of work that runs while reporting to a progress listener.
 */
package app.payment;

public interface Task {
    void execute (ProgressListener l);
}
