/*
 * Fixed-capacity character array with a caret, serving as the text field's editable model. Text
 * lives in buffer[0..length) and the slots after it are zero. Editing moves keep the caret within
 * 0..length. A capacity change copies the text into a new array and cuts it when it no longer
 * fits.
 */
package ui;

public class TextBuffer
  implements Editable
{
  protected int cursor = 0;
  protected char[] buffer;
  protected int length = 0;

  public TextBuffer(int capacity)
  {
    if (capacity >= 0)
      this.buffer = new char[capacity]; 
  }

  public final void setCapacity(int capacity)
  {
    // Non-positive capacities are ignored; the text is reapplied, so it is cut to the new size and
    // the caret moves to its end.
    if (capacity > 0) {
      String text = getText();
      this.buffer = new char[capacity];
      setText(text);
    }
  }

  public final int capacity()
  {
    return this.buffer.length;
  }

  public boolean movePrevious()
  {
    if (this.cursor > 0) {
      this.cursor -= 1;
      return true;
    }
    return false;
  }

  public boolean moveNext()
  {
    if ((this.cursor < this.length) && (this.cursor < this.buffer.length)) {
      this.cursor += 1;
      return true;
    }
    return false;
  }

  public boolean deletePrevious()
  {
    // Moves left first, then deletes the character now under the caret; at position 0 nothing
    // changes.
    if ((movePrevious()) && (deleteAtCursor()))
      return true;
    return false;
  }

  public boolean deleteAtCursor() {
    if (this.cursor < 0)
      return false;
    if (this.cursor >= this.length) {
      return false;
    }
    this.length -= 1;
    // Closing the gap: with "abc" and the caret at 1, length drops to 2, buffer[2] moves to slot 1
    // and the old last slot is zeroed, leaving "ac".
    if (this.cursor != this.length)
    {
      System.arraycopy(this.buffer, this.cursor + 1, this.buffer, this.cursor, this.length - this.cursor);
    }

    this.buffer[this.length] = 0;

    return true;
  }

  public boolean insertChar(char c, boolean overwrite)
  {
    if (this.buffer.length == 0)
      return false;
    if ((this.length >= this.buffer.length) && (overwrite))
      overwrite = false;
    if (this.cursor >= this.length)
      this.cursor = this.length;
    while (this.cursor >= this.buffer.length)
      movePrevious();
    while (this.cursor < 0) {
      moveNext();
    }
    // With the flag set and the caret inside the text, the tail shifts right and the character is
    // inserted; a full buffer cleared the flag above, so the shift always has room. Otherwise the
    // slot at the caret is written, and length grows only when writing at the end.
    if ((overwrite) && (this.cursor != this.length))
    {
      if (this.cursor != this.length)
        System.arraycopy(this.buffer, this.cursor, this.buffer, this.cursor + 1, this.length - this.cursor);
      this.buffer[this.cursor] = c;
      this.length += 1;
    } else {
      this.buffer[this.cursor] = c;
      if (this.cursor == this.length)
        this.length += 1;
    }
    return true;
  }

  public final int getLength()
  {
    return this.length;
  }

  public void setText(String value)
  {
    int newLength = 0;
    if (value != null)
      newLength = value.length();
    for (int i = 0; i < this.buffer.length; i++) {
      this.buffer[i] = (i < newLength ? value.charAt(i) : 0);
    }
    // Longer text is truncated: capacity 3 and "hello" store "hel", with length and caret both 3.
    this.length = (newLength > this.buffer.length ? this.buffer.length : newLength);
    this.cursor = this.length;
  }

  public final String getText()
  {
    return new String(this.buffer, 0, this.length);
  }

  public final char[] getChars()
  {
    return this.buffer;
  }

  public int getCaret()
  {
    return this.cursor;
  }

  public boolean setCursor(int cursorLocation)
  {
    if ((cursorLocation >= 0) && (cursorLocation <= this.buffer.length)) {
      this.cursor = cursorLocation;
      return true;
    }
    return false;
  }

  public final void clear()
  {
    this.buffer = new char[0];
    this.length = 0;
    this.cursor = 0;
  }
}
