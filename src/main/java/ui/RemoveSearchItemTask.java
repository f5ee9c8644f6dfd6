/*
 * Runnable that removes the screen's search label from both the owner's item list and the screen's
 * popup items, then repaints the owner.
 */
package ui;

final class RemoveSearchItemTask
  implements Runnable
{
  private final TextInputScreen owner;

  RemoveSearchItemTask(TextInputScreen owner)
  {
    this.owner = owner;
  }

  public final void run() {
    this.owner.getOwner().remove(TextInputScreen.searchLabelOf(this.owner));
    this.owner.popupItems.removeElement(TextInputScreen.searchLabelOf(this.owner));
    this.owner.getOwner().repaint();
  }
}
