/*
 * Callbacks through which a running task reports its state, messages, total and progress.
 */
package app.payment;

public interface ProgressListener {
   public void setTask(Refreshable t);
   public void complete();
   public void setBusy(boolean b);
   public void showMessage(String m);
   public void setTotal(int n);
   public void advance(int n);
}
