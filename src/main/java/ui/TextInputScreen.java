/*
 * Single-line text field for keypad phones that keeps its text in an Editable model and draws it
 * with scrolling and a caret. Key presses go through onKeyDown: a number key cycles through its
 * KEY_CHARS row, keeping only characters in allowedChars, which buildAllowedChars derives from
 * constraint bits; while a character is still open to change, a CycleTimeoutTask commits it after
 * one second. The INSERT_SYMBOL command opens a native TextBox, whose result commandAction writes
 * back. With a search source set, run fills the owner list with one FormItem per source item after
 * this field, and refreshSearchItems and RemoveSearchItemTask take them out again.
 */
package ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import util.AppUtils;

public class TextInputScreen extends Component implements ComponentListener, Runnable, CommandListener
{
  protected static final Font INPUT_FONT = Font.getFont(Font.FACE_MONOSPACE, Component.PLAIN_FONT.getStyle(),
                                                                        Component.PLAIN_FONT.getSize());

  private int inputMode = 0;
  private char[] allowedChars = null;
  /**
   * True when no character is pending; false while the character at the caret can still be
   * replaced by pressing the same key again.
   */
  protected volatile boolean cycleReset = true;
  /**
   * Row position from which the next press of lastKey continues searching for an allowed
   * character.
   */
  private volatile int cycleIndex = 0;
  private int lastKey = 0;
  public String hint;
  /**
   * Rows are indexed like DIGIT_KEYS: row n belongs to number key n, and the last row, holding
   * only a space, belongs to the pound key.
   */
  private static char[][] KEY_CHARS = { { '0', '+' }, { '1', '.', '-', '\'', '+', '!', '"', '*', '#', '$', '%', '(', ')', '@', '&', '_', '~', '`', '^', '=', '\\', '|', ',', '/', '?', '<', '>', ':', ';', '[', ']' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2', 'А', 'Б', 'В', 'Г', 'а', 'б', 'в', 'г' },
                                        { 'D', 'E', 'F', 'd', 'e', 'f', '3', 'Д', 'Е', 'Ж', 'З', 'д', 'е', 'ж', 'з' },
                                        { 'G', 'H', 'I', 'g', 'h', 'i', '4', 'И', 'Й', 'К', 'Л', 'и', 'й', 'к', 'л' },
                                        { 'J', 'K', 'L', 'j', 'k', 'l', '5', 'М', 'Н', 'О', 'П', 'м', 'н', 'о', 'п' },
                                        { 'M', 'N', 'O', 'm', 'n', 'o', '6', 'Р', 'С', 'Т', 'У', 'р', 'с', 'т', 'у' },
                                        { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7', 'Ф', 'Х', 'Ц', 'Ч', 'ф', 'х', 'ц', 'ч' },
                                        { 'T', 'U', 'V', 't', 'u', 'v', '8', 'Ш', 'Щ', 'Ъ', 'Ы', 'ш', 'щ', 'ъ', 'ы' },
                                        { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9', 'Ь', 'Э', 'Ю', 'Я', 'ь', 'э', 'ю', 'я' }, { ' ' } };
  private static int[] DIGIT_KEYS = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                                      Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
                                      Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND };
  protected boolean keyInputEnabled = true;
  private Timer timer = null;

  public static final Command INSERT_SYMBOL = new Command("Вставить символ", Command.ITEM, 50);
  private static Command ENTER_NUMBER = new Command("Ввести номер", Command.ITEM, 50);
  public static final Command ENTER_AMOUNT = new Command("Ввести сумму", Command.ITEM, 50);
  public static final Command CANCEL = new Command("Отмена", Command.CANCEL, 502);
  public static final Command OK_COMMAND = new Command("OK", Command.OK, 503);

  protected Editable model;
  private int initialCapacity = 0;
  /**
   * Caret index, caret pixel x and text length, refreshed by getDisplayChars for paintContent.
   */
  protected int cursorPos;
  protected int cursorX;
  protected int textLength;
  /**
   * When non-zero, every character is drawn as this one, except a character still being cycled.
   */
  public char maskChar = 0;
  /**
   * Horizontal pixel shift of the text, changed by adjustScroll in steps of a third of the width.
   */
  protected int scrollOffset = 0;
  private boolean keyPressed = false;
  private Panel searchSource;
  private SearchChangeListener searchListener;
  /**
   * Components this field has placed in the owner list for search results, including the search
   * label.
   */
  Vector popupItems;
  private FormItem searchLabel;

  // constraint bits select which character groups may be typed
  protected final void buildAllowedChars(int constraints)
  {
    // Counts first so the array is sized exactly, then fills the same groups; the two passes must
    // stay in step. 0x40 brings 31 punctuation characters including space and replaces the smaller
    // 0x8 (~_.@) and 0x10 (space) groups. With every bit set, as in 65535, the total is
    // 10+26+26+32+32+31 = 157.
    inputMode = constraints;
    int symbolCount = 0;
    int pos = 0;

    if ((constraints & 0x1) > 0) {
      symbolCount = 10;
    }
    if ((constraints & 0x2) > 0)
      symbolCount += 26;
    if ((constraints & 0x4) > 0)
      symbolCount += 26;
    if ((constraints & 0x400) > 0)
      symbolCount += 32;
    if ((constraints & 0x200) > 0)
      symbolCount += 32;
    if ((constraints & 0x40) > 0) {
      symbolCount += 31;
    } else {
      if ((constraints & 0x8) > 0) {
        symbolCount += 4;
      }
      if ((constraints & 0x10) > 0) {
        symbolCount++;
      }
    }
    allowedChars = new char[symbolCount];
    int i;
    if ((constraints & 0x1) > 0) {
      for (i = 0; i < 10; i++)
        allowedChars[(pos++)] = "0123456789".charAt(i);
    }
    if ((constraints & 0x2) > 0) {
      for (i = 0; i < 26; i++)
        allowedChars[(pos++)] = "abcdefghijklmnopqrstuvwxyz".charAt(i);
    }
    if ((constraints & 0x4) > 0) {
      for (i = 0; i < 26; i++)
        allowedChars[(pos++)] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i);
    }
    if ((constraints & 0x200) > 0) {
      for (i = 0; i < 32; i++)
        allowedChars[(pos++)] = "абвгдежзийклмнопрстуфхцчшщъыьэюя".charAt(i);
    }
    if ((constraints & 0x400) > 0) {
      for (i = 0; i < 32; i++)
        allowedChars[(pos++)] = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(i);
    }
    if ((constraints & 0x40) > 0) {
      for (i = 0; i < 31; i++)
        allowedChars[(pos++)] = " ~`!@#$%^&*()_-+=\\|\'\".,/?<>:;[]".charAt(i);
    } else {
      if ((constraints & 0x8) > 0) {
        for (i = 0; i < 4; i++)
          allowedChars[(pos++)] = "~_.@".charAt(i);
      }
      if ((constraints & 0x10) > 0)
        for (i = 0; i <= 0; i++)
          allowedChars[(pos++)] = " ".charAt(i); 
    }
  }

  /**
   * Linear scan; with an empty allowedChars no character passes.
   */
  private boolean isAllowed(char ch) {
    int arrayLen = allowedChars.length;
    for (int i = 0; i < arrayLen; i++) {
      if (allowedChars[i] == ch)
        return true;
    }
    return false;
  }

  /**
   * Returns 0..9 for the number keys and 10 for pound, matching the KEY_CHARS row, or -1 for any
   * other key.
   */
  private static int digitKeyIndex(int keyCode) {
    int arrayLen = DIGIT_KEYS.length;
    for (int i = 0; i < arrayLen; i++) {
      if (DIGIT_KEYS[i] == keyCode)
        return i;
    }
    return -1;
  }

  protected final void resetCycle()
  {
    this.cycleReset = true;
    this.cycleIndex = 0;
  }

  /**
   * Synchronized because CycleTimeoutTask also calls this from the timer thread.
   */
  protected final synchronized void cancelTimer() {
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
  }

  public TextInputScreen()
  {
    // 65535 sets every constraint bit, so all character groups are allowed.
    this(65535);
  }

  public TextInputScreen(int constraints)
  {
    this(125, constraints);
  }

  public TextInputScreen(int capacity, int constraints)
  {
    this(null, capacity, constraints);
  }

  public TextInputScreen(String text)
  {
    this(text, 255, 65535);
  }

  private TextInputScreen(String text, int capacity, int constraints) {
    this(text, capacity, constraints, (byte)0);
  }

  private TextInputScreen(String text, int capacity, int constraints, byte unused) {
    // The capacity must be stored before createModel, which reads it, and the model must exist
    // before setText writes into it.
    this.initialCapacity = capacity;
    createModel();
    super.font = INPUT_FONT;
    keyInputEnabled = true;
    super.selectable = true;
    this.inputMode = constraints;

    setText(text);
    initCommands();
    buildAllowedChars(constraints);
  }

  protected void initCommands() {
    addCommand(INSERT_SYMBOL);
    addListener(this);
  }

  /**
   * Overridable factory; the default buffer holds initialCapacity characters.
   */
  protected void createModel() {
    this.model = new TextBuffer(this.initialCapacity);
  }

  public final String getText() {
    return this.model.getText();
  }

  public void setText(String text)
  {
    this.model.setText(text);
    // Keeps the base component's text in step; onComponentEvent passes super.text to the native
    // TextBox.
    super.setText(text);
  }

  protected final Editable getModel()
  {
    return this.model;
  }

  protected void adjustScroll(Font font, char[] displayChars, int cursorPosition, int cursorXPosition) {
    if (displayChars == null) {
      return;
    }
    int width = super.cachedWidth;
    // At most one step per paint: a 120-pixel width gives a step of 40. Scrolling left stops at 0.
    // Scrolling right starts once the caret passes the right edge minus a 'W' width, a margin
    // waived when the caret index equals the display array's length.
    int scrollStep = width / 3;
    if (cursorXPosition < 0)
    {
      scrollOffset -= scrollStep;
      if (this.scrollOffset < 0)
        this.scrollOffset = 0;
    }
    else if (cursorXPosition > width - (cursorPosition == displayChars.length ? 0 : font.charWidth('W')))
    {
      this.scrollOffset += scrollStep;
    }
  }

  protected final char[] getDisplayChars(boolean showCursor) {
    char[] displayChars = null;

    this.textLength = this.model.getLength();
    // Masked text needs its own array of mask characters sized to the text length.
    if (this.maskChar != 0) {
      displayChars = new char[this.textLength];
      for (int i = 0; i < this.textLength; i++)
        displayChars[i] = this.maskChar;
      // the character still being cycled (at the caret) stays visible
      if (!this.cycleReset)
        displayChars[this.model.getCaret()] = this.model.getChars()[this.model.getCaret()];
    }
    else {
      // Unmasked text uses the model's backing array directly, which can be longer than the text,
      // so drawing is limited to textLength.
      displayChars = this.model.getChars();
    }
    if (showCursor) {
      this.cursorPos = this.model.getCaret();

      // The base 4 - scrollOffset matches where paintContent starts the text; masked text has a
      // fixed width per character, so a 6-pixel mask character, caret 3 and no scroll give 4 + 18
      // = 22.
      this.cursorX = (4 - this.scrollOffset);
      this.cursorX = (this.maskChar == 0 ? this.cursorX + super.font.charsWidth(displayChars, 0, this.cursorPos) : this.cursorX + super.font.charWidth(this.maskChar) * this.cursorPos);
    }
    return displayChars;
  }

  protected final boolean onKeyDown(int keyCode)
  {
    boolean updateIt = false;
    boolean moveCursor = false;
    boolean contentChanged = false;

    // keyPressed lets onKeyUp act only after a key down; the earlier press's timeout is dropped so
    // this press starts with none pending.
    this.keyPressed = true;
    cancelTimer();

    // a different key commits the character still being cycled
    if (!this.cycleReset) {
      if (keyCode != this.lastKey) {
        resetCycle();
        moveCursor = true;
      }
      if (moveCursor) {
        getModel().moveNext();
      }
    }
    // Read after any commit above: true means the next insert opens a new slot, false means it
    // replaces the pending character at the caret.
    moveCursor = this.cycleReset;

    // Codes -3 and -4 move the caret left and right.
    if (keyCode == -3) {
      updateIt = this.model.movePrevious();
    }
    if (keyCode == -4) {
      updateIt = this.model.moveNext();
    }
    if (this.keyInputEnabled) {
      char ch;
      // In digit-only mode (inputMode 1), letter keys of full keyboards are translated to keypad
      // codes, with the Latin and Cyrillic letter of each key mapped alike; which table applies
      // depends on ChoiceList.deviceType being 4 or on ChoiceList.qwertyKeyboard.
      if (this.inputMode == 1) {
        // map letter keys of full keyboards to keypad digits
        ch = AppUtils.toUpper((char)keyCode);
        if (ChoiceList.deviceType == 4) {
          switch (ch) {
          case 'D':
          case 'А':
            keyCode = Canvas.KEY_NUM5;
            break;
          case 'S':
          case 'В':
            keyCode = Canvas.KEY_NUM4;
            break;
          case 'E':
          case 'К':
            keyCode = Canvas.KEY_NUM2;
            break;
          case 'F':
          case 'П':
            keyCode = Canvas.KEY_NUM6;
            break;
          case 'W':
          case 'У':
            keyCode = Canvas.KEY_NUM1;
            break;
          case 'X':
          case 'С':
            keyCode = Canvas.KEY_NUM8;
            break;
          case 'R':
          case 'Е':
          case 'Ё':
            keyCode = Canvas.KEY_NUM3;
            break;
          case 'C':
          case 'М':
            keyCode = Canvas.KEY_NUM9;
            break;
          case 'Y':
          case 'Я':
            keyCode = Canvas.KEY_NUM7;
          }
        } else if (ChoiceList.qwertyKeyboard) {
          switch (ch) {
          case 'R':
          case 'К':
            keyCode = Canvas.KEY_NUM1;
            break;
          case 'T':
          case 'Е':
            keyCode = Canvas.KEY_NUM2;
            break;
          case 'Y':
          case 'Н':
            keyCode = Canvas.KEY_NUM3;
            break;
          case 'F':
          case 'А':
            keyCode = Canvas.KEY_NUM4;
            break;
          case 'G':
          case 'П':
            keyCode = Canvas.KEY_NUM5;
            break;
          case 'H':
          case 'Р':
            keyCode = Canvas.KEY_NUM6;
            break;
          case 'U':
          case 'Г':
            keyCode = Canvas.KEY_STAR;
            break;
          case 'V':
          case 'М':
            keyCode = Canvas.KEY_NUM7;
            break;
          case 'B':
          case 'И':
            keyCode = Canvas.KEY_NUM8;
            break;
          case 'N':
          case 'Т':
            keyCode = Canvas.KEY_NUM9;
            break;
          case 'J':
          case 'О':
            keyCode = Canvas.KEY_POUND;
            break;
          case 'M':
          case 'Ь':
            keyCode = Canvas.KEY_NUM0;
          }
        }
      }

      // Code -8 and the star key delete the character before the caret.
      if ((keyCode == -8) || (keyCode == Canvas.KEY_STAR)) {
        contentChanged = updateIt = this.model.deletePrevious();
      } else if ((keyCode == Canvas.KEY_POUND) || ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)))
      {
        int charPos = 0;

        int keyIdx = digitKeyIndex(keyCode);
        if (keyIdx == -1) {
          resetCycle();
          ch = (char)keyCode;
        } else {
          // Resume the row where the last press of this key stopped, wrapped into the row length.
          charPos = this.cycleIndex;
          int count = KEY_CHARS[keyIdx].length;

          if (charPos >= count) {
            charPos %= count;
          }

          ch = 0;
          boolean stillCycling = false;

          // take the next allowed character; cycling goes on only if another one follows
          for (int i = 0; i < count; i++) {
            char c = KEY_CHARS[keyIdx][charPos];
            // Example with Latin letters allowed, key 2 pressed once: the scan from 0 takes 'A',
            // sets cycleIndex to 1, then meets allowed 'B' and keeps the cycle open; a second
            // press within a second starts at 1 and takes 'B'. With digits only, '2' is the one
            // match, so the cycle closes.
            if (isAllowed(c)) {
              if (ch != 0) {
                this.cycleReset = false;
                stillCycling = true;
                break;
              }

              this.cycleIndex = (charPos + 1);
              ch = c;
            }
            charPos = (charPos + 1) % count;
          }

          if (!stillCycling)
            resetCycle();
        }
        // A row without any allowed character types nothing and returns before the timer and
        // lastKey are updated.
        if (ch == 0)
          return false;
        // Inserts for a new cycle or overwrites the pending character; once the cycle has closed,
        // the caret moves past the character at once.
        contentChanged = updateIt = this.model.insertChar(ch, moveCursor);

        if ((this.cycleReset) && (updateIt))
          this.model.moveNext();
      }
      else {
        try {
          String keyName = super.owner.getKeyName(keyCode);
          // Other keys are typed as their code when it is 32 or the device gives a key name whose
          // first character is at most 'ё'; any exception from the lookup or insert is ignored.
          if ((keyCode == 32) || ((keyName != null) && (keyName.charAt(0) <= 'ё')))
          {
            ch = (char)keyCode;
            if (isAllowed(ch)) {
              contentChanged = updateIt = this.model.insertChar(ch, moveCursor);

              if (updateIt) this.model.moveNext();
            }
          }
        } catch (Exception e) {
        }
      }
    }
    if (updateIt) {
      repaint();
    }
    // An open cycle gets a fresh one-second timeout that commits the character if no further key
    // arrives.
    if (!this.cycleReset) {
      this.timer = new Timer();
      this.timer.schedule(new CycleTimeoutTask(this), 1000L);
    }
    this.lastKey = keyCode;

    // Event type 0 tells listeners the content changed; fireChanged and commandAction send the
    // same event.
    if (contentChanged) notifyListeners((short)0);

    return updateIt;
  }

  protected final boolean onKeyUp(int keyCode)
  {
    // A release without a recorded press is ignored.
    if (!this.keyPressed) return true;
    // Left and right codes move the caret once more on release and keep keyPressed set.
    if (((keyCode == -3) && (this.model.movePrevious())) || ((keyCode == -4) && (this.model.moveNext())))
    {
      repaint();
      this.keyPressed = true;
      return true;
    }
    this.keyPressed = false;

    boolean result = false;
    boolean moveCursor = this.cycleReset;

    int keyIdx = digitKeyIndex(keyCode);
    // Only the ten number keys go on; pound (index 10) and other keys return false.
    if ((keyIdx < 0) || (keyIdx > 9)) return false;

    // The released key's own digit is typed, index 5 giving '5', if digits are allowed, with the
    // same insert-or-overwrite flag as in onKeyDown.
    char ch = Integer.toString(keyIdx).charAt(0);
    if (isAllowed(ch)) {
      result = this.model.insertChar(ch, moveCursor);
    }
    if ((this.cycleReset) && (result)) {
      result = this.model.moveNext();
    }

    if (result) repaint();

    return result;
  }

  protected final void fireChanged()
  {
    notifyListeners((short)0);
  }

  protected void paintContent(Graphics g)
  {
    int w = super.cachedWidth; int h = super.cachedHeight;
    // Caret and length fields come from getDisplayChars, so it must run before they are copied.
    char[] displayChars = getDisplayChars(super.selected);
    int cursorX = this.cursorX; int cursorPos = this.cursorPos; int textLength = this.textLength;
    adjustScroll(super.font, displayChars, cursorPos, cursorX);

    g.setColor(super.selected ? 15857146 : super.backgroundColor);
    g.fillRect(0, 0, w, h);
    if (super.selectable) {
      paintBorder(g, 0, 0, w, h, super.selected);
    }

    // Text is clipped to a 4-pixel inset on each side.
    g.setClip(4, g.getClipY(), w - 8, h);

    if (displayChars.length != 0) {
      g.setColor(super.foreground);
      int xPos = -this.scrollOffset + 2;
      // A selected field always draws left-aligned, so the text lines up with cursorX: xPos + 2
      // equals the 4 - scrollOffset base used there.
      if ((super.alignment == 0) || (super.selected)) {
        g.drawChars(displayChars, 0, textLength, xPos + 2, 4, Graphics.TOP | Graphics.LEFT);
      } else if (super.alignment == 2) {
        g.drawChars(displayChars, 0, textLength, w - xPos, 0, Graphics.TOP | Graphics.RIGHT);
      } else if (super.alignment == 1) {
        g.drawChars(displayChars, 0, textLength, w / 2 - xPos, 0, Graphics.TOP | Graphics.HCENTER);
      }
    }
    // The grey hint shows only for an empty, unselected field.
    if ((getText().length() == 0) && (this.hint != null) && (this.hint.length() != 0) && (!super.selected))
    {
      g.setColor(8421504);
      g.drawString(this.hint, 4, 4, Graphics.TOP | Graphics.LEFT);
    }

    if ((super.selected) && (this.keyInputEnabled)) {
      // Block cursor while a character is pending, thin bar otherwise.
      paintCursor(g, displayChars, cursorPos, cursorX, this.cycleReset ? (byte)2 : (byte)1);
    }

    // The icon, such as the search image, is drawn only for left-aligned fields and only when
    // shorter than the field, centred vertically at the right edge.
    if ((super.icon != null) && (super.alignment == 0) && (super.icon.getHeight() < h)) {
      int yPos = h / 2 - super.icon.getHeight() / 2;
      g.drawImage(super.icon, w - 4, yPos, Graphics.TOP | Graphics.RIGHT);
    }
  }

  // type 1 highlights the character being cycled, otherwise a thin bar is drawn
  protected final void paintCursor(Graphics g, char[] charsToDraw, int cursorPos, int cursorX, byte type) {
    // The cursor starts 4 pixels down, the same top offset as the text.
    int h = super.font.getHeight();
    g.setColor(0);
    if (type == 1) {
      char ch = charsToDraw[cursorPos];
      int w = super.font.charWidth(ch);
      g.setColor(0);
      g.fillRect(cursorX, 4, w + 1, h);
      g.setColor(16777215);
      g.setClip(cursorX, 4, w, h);
      g.drawChar(ch, cursorX, 4, Graphics.TOP | Graphics.LEFT);
    } else {
      g.fillRect(cursorX, 4, 1, h);
    }
  }

  protected final int computeHeight(int totalWidth) {
    // Font height plus 4 pixels above and below, matching the 4-pixel top offset of text and
    // cursor.
    return super.font.getHeight() + 8;
  }

  public void onComponentEvent(Component c, short eventType)
  {
    // Event 3 is what onFire sends after setting backCommand to INSERT_SYMBOL; a component whose
    // back command is ENTER_NUMBER opens the same editor.
    if (eventType == 3) {
      Command cmd = c.getBackCommand();
      if (((c == this) && (cmd == INSERT_SYMBOL)) || (cmd == ENTER_NUMBER))
      {
        int mode = toConstraints(this.inputMode);
        // The maximum size is the model's capacity, since getChars returns the whole backing
        // array.
        TextBox tb = new TextBox("", super.text, this.model.getChars().length, mode);
        // Digit mode asks for full-width digit input; a device that rejects the request is
        // ignored.
        if (this.inputMode == 1) {
          try { tb.setInitialInputMode("IS_FULLWIDTH_DIGITS");
          }
          catch (Exception e) {}
        }
        // setString can throw when the text breaks the box's constraints or size; the box then
        // keeps its initial text.
        try {
          tb.setString(this.model.getText());
        } catch (Exception e) {
        }
        tb.addCommand(CANCEL);
        tb.addCommand(OK_COMMAND);
        // This screen handles the box's OK and Cancel through commandAction.
        tb.setCommandListener(this);
        ChoiceList.getDisplay().setCurrent(tb);
      }
    }
  }

  protected boolean onFire() {
    // Fire opens the editor only when the field is selectable and carries INSERT_SYMBOL.
    if ((super.selectable) && (super.commands != null) && (super.commands.contains(INSERT_SYMBOL))) {
      super.backCommand = INSERT_SYMBOL;
      notifyListeners((short)3);
      return true;
    }
    return false;
  }

  // maps the input mode to TextField constraints for the native editor
  protected final int toConstraints(int inputMode)
  {
    int constraints;
    switch (inputMode)
    {
    case 1:
      constraints = TextField.NUMERIC;
      break;
    case 32:
      constraints = TextField.PASSWORD;
      break;
    // 1567 is 0x61F, in buildAllowedChars' bits digits, both Latin cases, ~_.@, space and both
    // Cyrillic cases, which maps to e-mail input.
    case 1567:
      constraints = TextField.EMAILADDR;
      break;
    default:
      constraints = TextField.ANY;
    }

    // A '*' mask adds the PASSWORD flag to whichever mode was chosen.
    if (this.maskChar == '*') {
      constraints |= TextField.PASSWORD;
    }
    return constraints;
  }

  public void commandAction(Command command, Displayable d) {
    boolean ok = false;
    // Only OK copies the text back; a failing getString leaves the text unchanged and sends no
    // change event.
    if (command == OK_COMMAND) {
      try {
        setText(((TextBox)d).getString());
        ok = true;
      }
      catch (Exception e) {
      }
    }
    // Either command returns to the owner list and has it run its show handling again.
    ChoiceList.getDisplay().setCurrent(getOwner());
    super.owner.onShow();
    if (ok)
      notifyListeners((short)0);
  }

  public final void setSearchSource(Panel parent)
  {
    // The label is created once and reused across sources; its tag marks it as the search entry.
    if (this.searchLabel == null) {
      this.searchLabel = FormItem.createSubForm(this, "Поиск...", null);
      this.searchLabel.tag = "SEARCH";
    }
    this.searchSource = parent;
    // A null source detaches the search listener, removes the popup items and drops the icon.
    if (this.searchSource == null) {
      removeListener(this.searchListener);
      refreshSearchItems();
      super.icon = null; return;
    }

    // Queues removal of the search label on the panel and passes this Runnable to removeTask.
    this.searchSource.addTask(new RemoveSearchItemTask(this));
    this.searchSource.removeTask(this);
    try {
      // A missing image leaves the icon as it was.
      super.icon = Image.createImage("/search.png"); } catch (IOException e1) {  }
    // One listener instance is reused across calls.
    if (this.searchListener == null) {
      this.searchListener = new SearchChangeListener(this, (byte)0);
    }
    addListener(this.searchListener);
    refreshSearchItems();
  }

  protected final void refreshSearchItems()
  {
    ChoiceList display;
    // Nothing to update until the field sits in an owner list.
    if ((display = getOwner()) == null) return;

    int i;
    if (this.popupItems != null) {
      for (i = 0; i < this.popupItems.size(); i++) {
        display.remove((Component)this.popupItems.elementAt(i));
      }
    }
    // Without a source the list is discarded once its items have left the owner.
    if (this.searchSource == null) { this.popupItems = null;
      return; }

    this.searchSource.refresh();
    String enteredText = AppUtils.normalize(getText());
    // Only the search label is added here; result items are added by run.
    if ((this.searchSource.isEnabled()) && (this.searchLabel != null)) {
      if (this.popupItems == null) this.popupItems = new Vector();
      this.popupItems.addElement(this.searchLabel);
      getOwner().add(this.searchLabel);
    }
    // The normalized text becomes the source's title.
    this.searchSource.setTitle(enteredText);
  }

  public void release() {
    // The source is refreshed before super.release; then the timer is cancelled so no cycle
    // timeout stays scheduled, and the model is emptied and dropped.
    if (this.searchSource != null) {
      this.searchSource.refresh();
    }
    super.release();

    this.allowedChars = null;
    cancelTimer();

    if (this.model != null) {
      this.model.clear();
    }
    this.model = null;
  }

  public synchronized void run() {
    // Positions of this field and of the focused item, read before anything is removed.
    int i = getOwner().items.indexOf(this);
    int focused = getOwner().getSelectedIndex();

    // each removal shifts the next item into slot j
    for (int j = i + 1; j < getOwner().items.size(); j--, j++)
    {
      getOwner().remove(getOwner().getItem(j));
    }

    // Result items are built from the source's current items, each tagged with its object and
    // listened to by this field.
    this.popupItems = new Vector(this.searchSource.getItems().size());
    Enumeration elements = this.searchSource.getItems().elements();
    while (elements.hasMoreElements()) {
      Object o = elements.nextElement();

      Image itemIcon = this.searchSource.getIcon(o);

      FormItem descriptionLabel = FormItem.createSubForm(this, o.toString(), itemIcon);
      descriptionLabel.tag = o;
      descriptionLabel.addListener(this);
      this.popupItems.addElement(descriptionLabel);

      // Items go in right after this field in source order; the one landing just after the
      // previously focused index is selected, so if this field had focus the first result gets it.
      getOwner().insertAt(descriptionLabel, ++i);
      getOwner().repaint();
      if (i - 1 == focused) {
        descriptionLabel.select();
      }
    }
    // The search label ends the list when the source is enabled.
    if (this.searchSource.isEnabled()) {
      this.popupItems.addElement(this.searchLabel);
      getOwner().add(this.searchLabel);
    }
    // If the old focus index no longer holds an item, the field selects itself.
    if (getOwner().getItem(focused) == null)
      select();
  }

  static FormItem searchLabelOf(TextInputScreen screen)
  {
    // Package access for RemoveSearchItemTask, which needs the private label.
    return screen.searchLabel;
  }
}
