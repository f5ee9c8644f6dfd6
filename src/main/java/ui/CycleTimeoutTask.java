/*
 * Timer task that commits a pending multi-tap character: resets the cycle, advances the caret,
 * drops the timer, repaints.
 */
package ui;

import java.util.TimerTask;

final class CycleTimeoutTask extends TimerTask
{
  private final TextInputScreen owner;

  CycleTimeoutTask(TextInputScreen owner)
  {
    this.owner = owner;
  }

  public final void run() {
    this.owner.resetCycle();
    this.owner.getModel().moveNext();
    this.owner.cancelTimer();
    this.owner.repaint();
  }
}
