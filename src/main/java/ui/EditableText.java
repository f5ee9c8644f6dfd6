/*
 * Wraps a text buffer with an editing mode fixed at construction. Mode 1 text is set only through
 * setText, and mode 1 refuses cursor moves, deletions and inserts. Mode 2 keeps a fixed-length
 * field padded with a fill character and overwrites characters instead of removing them. Other
 * modes defer to the base editing. Every editing override checks the mode first and then delegates
 * to the superclass, and isFilled reports for each mode whether the field counts as complete.
 */
package ui;

public final class EditableText extends TextBuffer
{
    protected final byte mode;
    protected boolean required;
    private char fillChar = ' ';
    int constraints = 65535;
    /**
     * -1 makes isFilled check the whole buffer; any other value limits the check to that many
     * leading characters.
     */
    private int checkLength = -1;

    public EditableText(final String s) {
        this(s, (byte)0);
    }

    private EditableText(final String text, final byte b) {
        super(-1);
        this.mode = 1;
        this.setText(text);
    }

    public EditableText(final byte mode, final int capacity) {
        // Mode 2 pads with spaces so isFilled can detect unfilled positions; other modes pad with
        // the null character.
        this(mode, capacity, (mode == 2) ? ' ' : '\0', 65535);
    }

    public EditableText() {
        this((byte)3, 8, '\0', 1);
    }

    public final void setCheckLength(final int checkLength) {
        this.checkLength = checkLength;
    }

    public EditableText(final byte mode, final int capacity, final char fillChar, final int constraints) {
        super(capacity);
        // Mode 1 is reachable only through the String constructor, which skips the buffer
        // initialisation.
        if (mode == 1) {
            throw new IllegalArgumentException("block can't be static");
        }
        this.mode = mode;
        this.fillChar = fillChar;
        this.constraints = constraints;
        this.initBuffer();
    }

    private void initBuffer() {
        if (this.mode == 1) {
            return;
        }
        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = this.fillChar;
        }
        // A mode 2 field counts its whole padded buffer as content, so its length equals the
        // capacity from the start; other modes start empty.
        this.length = ((this.mode == 2) ? this.buffer.length : 0);
        this.cursor = 0;
    }

    public final boolean movePrevious() {
        return this.mode != 1 && super.movePrevious();
    }

    public final boolean moveNext() {
        return this.mode != 1 && super.moveNext();
    }

    public final boolean deletePrevious() {
        return this.mode != 1 && super.deletePrevious();
    }

    public final boolean deleteAtCursor() {
        if (this.mode == 1) {
            return false;
        }
        if (this.cursor < 0 || this.cursor >= this.length) {
            return false;
        }
        if (this.mode == 2) {
            // Overwrites in place so the field keeps its fixed length and later characters stay at
            // their positions.
            this.buffer[this.cursor] = this.fillChar;
            return true;
        }
        return super.deleteAtCursor();
    }

    public final boolean insertChar(final char c, final boolean b) {
        if (this.mode == 1) {
            return false;
        }
        if (this.mode == 2) {
            return super.insertChar(c, false);
        }
        return super.insertChar(c, b);
    }

    public final int getCaret() {
        if (this.mode != 1) {
            return super.getCaret();
        }
        // Mode 1 reports the capacity as the caret and moves the cursor there.
        final int n = this.capacity();
        this.cursor = n;
        return n;
    }

    public final boolean setCursor(final int n) {
        return this.mode != 1 && super.setCursor(n);
    }

    public final void setText(final String s) {
        if (this.mode == 1) {
            // Mode 1 adopts the string's characters as the whole buffer, so its length always
            // matches the text.
            this.buffer = s.toCharArray();
            this.length = this.buffer.length;
            return;
        }
        super.setText(s);
        if (this.mode == 2) {
            // Pads from the end of the new text, e.g. "12" in a 4-character buffer is followed by
            // two fill characters, and the length becomes 4.
            for (int i = s.length(); i < this.buffer.length; ++i) {
                this.buffer[i] = this.fillChar;
            }
            this.length = this.buffer.length;
        }
    }

    public final boolean isFilled() {
        if (this.mode == 2) {
            final int n = (this.checkLength == -1) ? this.buffer.length : this.checkLength;
            for (int i = 0; i < n; ++i) {
                // Only a space fill counts as a gap, so a null-filled mode 2 field always reports
                // filled. With a space fill, buffer "12 4" passes with checkLength 2, but
                // checkLength -1 finds the gap at index 2.
                if (this.buffer[i] == this.fillChar && this.fillChar == ' ') {
                    return false;
                }
            }
            return true;
        }
        if (this.mode == 3) {
            // Only a required field that is blank after trimming fails.
            return !(this.required && this.getText().trim().length() == 0);
        }
        return true;
    }
}
