package ui;

final class SearchChangeListener
  implements ComponentListener
{
  private final TextInputScreen owner;

  private SearchChangeListener(TextInputScreen owner)
  {
    this.owner = owner;
  }

  public final void onComponentEvent(Component c, short eventType) {
    // Only event type 0 makes the owner refresh its search items; every other event type is
    // ignored.
    if (eventType == 0)
      this.owner.refreshSearchItems();
  }

  /**
   * The byte argument is ignored; this just delegates to the private constructor.
   */
  SearchChangeListener(TextInputScreen owner, byte unused)
  {
    this(owner);
  }
}
