/*
 * Builds and draws single rows of a form, such as labels, label-value pairs, command rows, check
 * boxes, radio buttons, separators, spacers, images and collapsible groups, each chosen by a kind
 * code set by a static factory method. computeHeight measures a row for a given width and wraps
 * its text, and paintBackground and paintContent then draw it from the cached width and height.
 * Text is broken into lines by wrapText, and drawText can show one substring in bold in its own
 * colour. Key and pointer input toggle check state or expansion and report changes to listeners.
 * loadIcons must run before check boxes, radio buttons or expandable rows are created, because
 * they take their icons from the shared static tile set and rotated icon it fills.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Form item: plain label, command, check box, radio button, separator and similar items</p>
 */
public final class FormItem extends Component {

    // component kinds:
    private static final byte KIND_CHECKBOX     = 2;
    private static final byte KIND_RADIOBOX     = 3;
    private static final byte KIND_COMMAND      = 4;
    private static final byte KIND_ICONLABEL    = 5;
    private static final byte KIND_SEPARATOR    = 6;
    private static final byte KIND_LABEL        = 7;
    private static final byte KIND_SUBFORM      = 13;
    private static final byte KIND_HEADER       = 8;
    private static final byte KIND_SPACER       = 9;
    private static final byte KIND_IMAGE        = 10;

    private static final byte KIND_SUBMENU      = 11;
    private static final byte KIND_EXPANDABLE   = 12;


    // fonts
    public static final Font boldFont = Font.getFont(PLAIN_FONT.getFace(), Font.STYLE_BOLD, PLAIN_FONT.getSize());
    private static final Font smallFont = Component.SMALL_FONT;
    private static final Font labelFont = Component.BOLD_FONT;
    private static final Font valueFont = Component.PLAIN_FONT;

    // static icons:
    private static TileSet iconTiles = null;
    /**
     * The point icon turned a quarter turn, shown while a group is expanded; the unturned point
     * icon is shown while it is collapsed.
     */
    static Image rotatedIcon = null;
    
    public static final Command selectCommand = new Command("Выбрать", Command.ITEM, 9);
    
    private byte kind = 0;

    /**
     * Wrapped label text; computeHeight refills it on every layout, and paintContent fills it only
     * while linesReady is false.
     */
    private String[] labelLines = null;
    /**
     * Once true, paintContent reuses labelLines instead of wrapping again.
     */
    private boolean linesReady = false;

    private boolean checked = false;
    /**
     * Radio buttons with the same group number on the same owner exclude each other in setChecked.
     */
    private int group = 0;

    private String value = null;
    private String[] valueLines = null;
    /**
     * Cleared by setValue so that the next paint wraps the new value again.
     */
    private boolean valueWrapped = false;

    /**
     * Wrapped value for KIND_SUBMENU rows, drawn in BOLD_FONT below the label.
     */
    private String[] valueSubLines = null;

    /** additionl title text */
    public String suffix = null;

    // substring selection:
    private int selStart = -1;
    private int selLength = -1;

    private int selColor = -1;

    /** child items of sub-menu and expandable items */
    public Vector subItems = null;

    /**
     * Starts true, so an expandable row or submenu begins with the rotated icon, and its sub-items
     * are only placed in the owner when setExpanded runs.
     */
    private boolean expanded = true;

    /**
     * Owner screen whose popupItems decide where the sub-form border is drawn and whether it shows
     * as selected.
     */
    private TextInputScreen searchField; // used for KIND_SUBFORM

    /**
     * Any failure, such as a missing point icon or tile image, is printed and leaves the tile set
     * empty or partly loaded; later getImage calls in the factories catch their own exceptions.
     */
    public static void loadIcons() {
        iconTiles = new TileSet();
        try {
            Image img = MenuScreen.pointIcon;
            int width = img.getWidth();
            int height = img.getHeight();
            int[] row = new int[width];
            int[] newrgb = new int[width * height];
            // rotate the point icon by 90 degrees, one source row at a time
            for (int y = 0; y < height; y++) {
                // Reads one source row at a time, so only width ints are held for input while the
                // whole output buffer is filled.
                img.getRGB(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) goes to column height-y-1 of row x in an image height wide and
                    // width tall, a clockwise turn; with width 4 and height 2, pixel (0,0) lands
                    // at index 1, the top-right corner.
                    newrgb[height - y - 1 + x * height] = row[x];
                }
            }
            // Width and height swap places because the image is turned; true keeps the alpha
            // channel.
            rotatedIcon = Image.createRGBImage(newrgb, height, width, true);
            iconTiles.loadTiles("/iControl.png", 16, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bare item used by factories that set the kind, font and fields themselves.
     */
    private FormItem() {
        focused = true;
    }

    public FormItem(String label) {
        this(label, 0);
    }

    public FormItem(String label, Font font) {
        this(label, 0, null, font);
    }

    public FormItem(String label, int alignment) {
        this(label, alignment, null, PLAIN_FONT);
    }

    public FormItem(String text, Image icon) {
        this(text, 0, icon, PLAIN_FONT);
    }

    /**
     * The style argument is not read; only this constructor centres the text (alignment 1).
     */
    public FormItem(String text, Image icon, byte style) {
        this(text, 1, icon, PLAIN_FONT);
    }

    public FormItem(String text, int alignment, Image icon, Font font) {
        this.text = text;
        this.alignment = alignment;
        this.icon = icon;
        this.font = font;
        focused = true;
    }

    /**
     * Returns the row height for contentWidth and refills labelLines and valueLines as a side
     * effect, so it must run before paint for wrapped rows.
     */
    public final int computeHeight(int contentWidth) {
        // Fixed-size kinds skip text measuring; an image row needs a non-null icon here.
        if (kind == KIND_SPACER) return fixedHeight;
        else if (kind == KIND_SEPARATOR) return 8;
        else if (kind == KIND_IMAGE) return icon.getHeight();
        
        // Command items are made with a null font and get PLAIN_FONT here on first layout.
        if (font == null) font = Component.PLAIN_FONT;
        int fontHeight = font.getHeight();
        
        // With pointer input, each selectable line gets 20 extra pixels, which keeps touch targets
        // large.
        if (ChoiceList.pointerEvents && selectable) {
            fontHeight += 20;
        }
        
        // The text area loses the icon width plus an 8 pixel gap, and the width of the right-hand
        // suffix.
        if (icon != null) contentWidth -= icon.getWidth() + 8;
        
        if (suffix != null) contentWidth -= font.stringWidth(suffix);

        if (kind == KIND_LABEL) {
            if (text == null) text = "";
            if (value == null) value = "";
            labelLines = wrapText(labelFont, text, contentWidth);
            valueLines = wrapText(valueFont, value, contentWidth);
            // Each label line and each value line counts one font height; with height 12, one
            // label line and two value lines give 36, then 42 after the margin.
            fontHeight = fontHeight * labelLines.length + fontHeight * valueLines.length;
        } else if (kind == KIND_SUBMENU) {
            if (text == null) text = "";
            if (value == null) value = "";
            labelLines = wrapText(PLAIN_FONT, text, contentWidth);
            valueLines = wrapText(BOLD_FONT, value, contentWidth);
            fontHeight = fontHeight * labelLines.length + fontHeight * valueLines.length;
        } else {
            // Only wrapped text is broken into lines, with 6 extra pixels; a single line of height
            // 12 gives 18, three wrapped lines give 12*3+6+6 = 48.
            if( needsWrap(contentWidth) ) {
                labelLines = wrapText(font, text, contentWidth);
                fontHeight = fontHeight*labelLines.length + 6;
            }
            if (icon != null) {
                // An icon taller than the text sets the height.
                fontHeight = Math.max(fontHeight, icon.getHeight());
            }
        }
        return fontHeight + 6;
    }
    
    /**
     * True when the text is at least contentWidth wide or holds a line break; text and font must
     * not be null.
     */
    private boolean needsWrap(int contentWidth) {
        return !(font.stringWidth(text) < contentWidth && text.indexOf("\n") == -1 && text.indexOf("\r") == -1);
    }

    protected final void paintBackground(Graphics g, int x, int y, int cWidth, int cHeight) {
        if (selected) {
            // Touch check boxes and radio buttons get a flat light fill and black text instead of
            // the frame.
            if (ChoiceList.pointerEvents && (kind == KIND_CHECKBOX || kind == KIND_RADIOBOX)) {
                g.setColor(0xF1F5FA);
                g.fillRect(x, y, cWidth, cHeight);
                highlightColor = 0;
            } else {
                int x2 = x, w2 = cWidth;
                // The sub-form frame is drawn inside the border that is painted around it below.
                if (kind == KIND_SUBFORM) {
                    x2 += 4;
                    w2 -= 5;
                }
                ChoiceList.drawFrame(g, x2, y, w2, cHeight, 0x808080, 0x606060);
            }
        } else if (kind == KIND_SUBMENU) {
            ChoiceList.drawFrame(g, x, y, cWidth, cHeight, 0xB5DEFF, 0x93CCFE);
        } else super.paintBackground(g, x, y, cWidth, cHeight);
        
        if (kind == KIND_SUBFORM) {
            // The border is highlighted when any popup item is selected.
            boolean sel = false;
            for (int i=0; i < searchField.popupItems.size(); i++) {
                if (((Component) searchField.popupItems.elementAt(i)).selected ) {
                    sel = true;
                }
            }
            // The border runs from the top of the first popup item to the bottom of the last one;
            // popupItems must not be empty, since firstElement fails on an empty Vector.
            Component first = (Component) searchField.popupItems.firstElement();
            Component last = (Component) searchField.popupItems.lastElement();    
            Component.paintBorder(g, x+2, first.padTop, cachedWidth, last.padTop - first.padTop + last.cachedHeight, sel);
        }        
    }

    public final void paintContent(Graphics g) {
            if (kind == KIND_SPACER) {
                return;
            } else if (kind == KIND_SEPARATOR) {
                g.setColor(0x808080);
                g.drawLine(0, 4, cachedWidth, 4);
                return;
            }

            g.setColor(selected ? highlightColor : foreground);
            g.setFont(font);        
        
            if (text != null) {
                // By default the text is centred vertically; label-value rows and submenus start 3
                // pixels from the top so both blocks fit.
                int x = 2, y = cachedHeight / 2 - font.getHeight() / 2;
                if (kind == KIND_LABEL || kind == KIND_SUBMENU) {
                    y = 3;
                } else if (kind == KIND_SUBFORM) {
                    x += 4;
                }
                
                switch (alignment) {
                    case 0: { // left
                        // The icon is centred vertically at the left, and the text begins 6 pixels
                        // to its right.
                        int w = cachedWidth;
                        if (icon != null) {
                            int iconY = cachedHeight / 2 - icon.getHeight() / 2;
                            g.drawImage(icon, x, iconY, Graphics.LEFT | Graphics.TOP);
                            x += icon.getWidth() + 6;
                            w = cachedWidth - x;
                        }
                        
                        if (suffix != null) {
                            int swidth = font.stringWidth(suffix);
                            w -= swidth;
                        }
                        
                        if (kind == KIND_LABEL
                                || kind == KIND_SUBMENU || needsWrap(w) ) {
                            // Label rows draw their label in labelFont and submenus in PLAIN_FONT;
                            // the choice is stored in font, so later paints keep it.
                            font =  (kind == KIND_LABEL) ? labelFont : font;
                            font = (kind == KIND_SUBMENU) ? PLAIN_FONT : font;
                            if (!linesReady) {
                                labelLines = wrapText(font, text, w);
                                linesReady = true;
                            }
                            g.setFont(font);
                            // A y of -1 asks drawLines to centre the block vertically; paired rows
                            // start at 3.
                            drawLines(g, labelLines, x, kind == KIND_LABEL || kind == KIND_SUBMENU ? 3 : -1);
                            if (kind == KIND_LABEL) {
                                if (!valueWrapped && value != null) {
                                    valueLines = wrapText(valueFont, value, w);
                                    valueWrapped = true;
                                }
                                font = valueFont;
                                g.setFont(font);
                                // The value starts below the label lines, measured with the value
                                // font's height.
                                y = labelLines.length * font.getHeight();
                                drawLines(g, valueLines, x, y + 3);
                            } else if (kind == KIND_SUBMENU) {
                                if (!valueWrapped && value != null) {
                                    // valueWrapped is not set in this branch, so the submenu value
                                    // is wrapped again on every paint.
                                    valueSubLines = wrapText(BOLD_FONT, value, w);
                                }
                                font = BOLD_FONT;
                                g.setFont(font);
                                y = labelLines.length * font.getHeight();
                                drawLines(g, valueSubLines, x, y + 3);
                            }
                        } else {
                            drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        if (suffix != null) {
                            g.setColor(selected ? 0xFFFFFF: 0x808080);
                            // The suffix is right-anchored at the row's right edge, on the same y
                            // as single-line text.
                            drawText(g, suffix, cachedWidth, y, Graphics.TOP | Graphics.RIGHT);
                        }
                        break;
                    } // left
                    case 1: { // center
                        if (needsWrap(cachedWidth)) {
                            if (!linesReady) {
                                labelLines = wrapText(font, text, cachedWidth);
                                linesReady = true;
                            }
                            int count = labelLines.length;
                            // The block of lines is centred vertically and each line horizontally;
                            // 3 lines of height 12 in a 60-pixel row start at y = 30 - 18 = 12.
                            y = cachedHeight / 2 - count *
                                    font.getHeight() / 2;
                            for (int i=0; i < count; i++) {
                                drawText(g, labelLines[i], cachedWidth/2 - font.stringWidth(labelLines[i])/2,
                                         y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            g.setFont(font);
                            x = cachedWidth / 2 - font.stringWidth(text) / 2;
                            if (icon != null) {
                                // Icon and text are centred as one group; with width 100, icon 16
                                // and text 40, the icon is drawn at 22 and the text at 41.
                                x = (cachedWidth - icon.getWidth() - font.stringWidth(text)) / 2;
                                int x2 = (cachedWidth - font.stringWidth(text) + 6 + icon.getWidth()) / 2;
                                g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
                                x = x2;
                            }
                            
                            drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    } // center
                }
            } else if (kind == KIND_IMAGE) {
                if (icon != null) g.drawImage(icon, cachedWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }
    }
    
    /**
     * The selection applies only to the first line: selStart is cleared for the later lines and
     * restored after the loop, because drawText reads the field.
     */
    private void drawLines(Graphics g, String[] lines, int x, int y) {
          int count = lines.length;
          if (y == -1) y = cachedHeight / 2 - count * font.getHeight() / 2;
          int start = selStart;
          for (int i=0; i < count; i++) {
              if (i != 0) selStart = -1;
              drawText(g, lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
          }
          
          selStart = start;
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        // For "hello" with selStart 1 and selLength 3, "h" is drawn plain, "ell" in bold in
        // selColor, then "o"; the selection must lie within the string, or substring throws.
        if (selStart != -1) {
            int oldcolor = g.getColor();
            if (selStart != 0) {
                // draw the beginning of the string
                String str_part = text.substring(0, selStart);
                // The leading part is always anchored TOP|LEFT so that x can move on by its
                // measured width.
                g.drawString(str_part, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(str_part);
            }
            g.setColor(selColor);
            String str_part = text.substring(selStart, selStart + selLength);
            Font gfnt = g.getFont();
            g.setFont(Component.BOLD_FONT);
            g.drawString(str_part, x, y, anchor);
            // The bold part is measured with BOLD_FONT because it was drawn in that font, not in
            // the item's font.
            x += BOLD_FONT.stringWidth(str_part);
            // Colour and font are restored so the rest of the row draws as before.
            g.setColor(oldcolor);
            g.setFont(gfnt);
            if (selStart+selLength != text.length()) {
                // draw the end of the string
                str_part = text.substring(selStart + selLength);
                g.drawString(str_part, x, y, anchor);
            }
        } else {
            g.drawString(text, x, y, anchor);
        }
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
        // Marks the owner for repaint; an item with no owner only stores the icon.
        if (owner != null) owner.repaintNeeded = true;
    }

    public final void setChecked(boolean checked) {
        // Nothing happens, and no event is sent, when the state does not change.
        if (this.checked != checked) {
            this.checked = checked;
            if (kind == KIND_CHECKBOX) {
                try {
                    this.icon = iconTiles.getImage(checked ? 3 : 2);
                } catch (Exception e) {
                }
            } else if (kind == KIND_RADIOBOX && checked) {
                try {
                    // In this branch checked is true, so tile 1, the checked radio icon, is used.
                    this.icon = iconTiles.getImage(checked ? 1 : 0);
                } catch (Exception e) {
                }
                // uncheck another
                int count = owner.items.size();
                for (int i = 0; i < count; i++) {
                    if (owner.items.elementAt(i) instanceof FormItem) {
                        FormItem item = (FormItem) owner.items.elementAt(i);
                        if (item.kind == KIND_RADIOBOX && item.group == group && item != this) {
                            try {
                                item.icon = iconTiles.getImage(0);
                            } catch (Exception e) {
                            }
                            // The other button's flag is cleared directly, so it sends no event of
                            // its own.
                            item.checked = false;
                        }
                    }
                } // for each component on screen
            }
            repaint();
            // Event 1 is sent after the icon and state of all affected buttons are updated.
            notifyListeners((short) 1);
        }
    }

    protected final boolean onKeyDown(int keyCode) {
        // Only key code -5 is handled here, for check boxes, radio buttons and expandable rows;
        // all other keys and kinds go to the base class.
        if (keyCode == -5) {
            switch (kind) {
                case KIND_CHECKBOX: {
                    setChecked(!checked);
                    return true;
                }
                case KIND_RADIOBOX: {
                    setChecked(true);
                    return true;
                }
                case KIND_EXPANDABLE: {
                    setExpanded(!expanded);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode);
    }

    /** Header items do not notify listeners. */
    protected final void notifyListeners(short eventType) {
        // KIND_HEADER is used by createFromCommand rows, which send events through the command bar
        // in onPointer instead.
        if (kind != KIND_HEADER) super.notifyListeners(eventType);
    }
    
    protected final boolean onPointer(int x, int y) {
        // A command row triggers the command bar with key -5 and then falls through to the shared
        // onKeyDown call below.
        if (kind == KIND_COMMAND) {
            owner.commandBar.onKeyDown(-5);
        } else if (kind == KIND_SUBMENU || kind == KIND_EXPANDABLE) {
            // Groups toggle at once and report whether the layout changed.
            return setExpanded(!expanded);
        } else if (kind == KIND_CHECKBOX && !selectable) return false; // toggling is disabled
        else if (kind == KIND_HEADER || kind == KIND_SUBFORM ) {
              ((Component) owner.commandBar).backCommand = defaultCommand;
              owner.commandBar.notifyListeners((short) 3);
        }
        return onKeyDown(-5);
    }
    
    public final boolean setExpanded(boolean expanded) {
        // The icon and children change only when the state really changes.
        if (expanded != this.expanded) {
            this.expanded = !this.expanded;
            // Expandable rows always switch icons; submenus switch only with pointer input,
            // matching createSubMenu.
            if (kind == KIND_EXPANDABLE || ChoiceList.pointerEvents) {
                icon = this.expanded ? rotatedIcon : MenuScreen.pointIcon;
            }
            if (owner != null && subItems != null  &&  subItems.size() != 0) {
                int count = subItems.size();
                // Children are inserted in order straight after this item, or removed from
                // wherever they are, then the owner lays out again.
                int index = owner.items.indexOf(this) + 1;
                for (int i = 0; i < count; i++) {
                    Component item = (Component) subItems.elementAt(i);
                    if (this.expanded) {
                        owner.insertAt(item, index + i);
                    } else {
                        owner.remove(item);
                    }
                }
                owner.layoutChanged();
                // Returns false when nothing changed, or when there is no owner or no children, so
                // callers know whether to relayout.
                return true;
            }
        }
        return false;
    }

    public final boolean isChecked() {
        return checked;
    }

    public static FormItem createHeader(String title) {
        FormItem item = new FormItem();
        item.text = title;
        // Headers use the small font in grey; their kind stays 0, so they show as plain rows that
        // send events.
        item.font = smallFont;
        item.foreground = 0x808080;
        return item;
    }

    public static FormItem createWithIcon(String title, Image icon) {
        return createCommandItem(title, icon, null, -1);
    }

    public static FormItem createWithData(String title, Object data) {
        FormItem item = createCommandItem(title, null, null, -1);
        item.tag = data;
        return item;
    }

    public static FormItem createWithIconAndId(String caption, Image icon, int id) {
        return createCommandItem(caption, icon, null, id);
    }

    /** Useful extended form of {@link #createWithIcon(String, javax.microedition.lcdui.Image) }
     *
     * @param title item's description
     * @param icon optional icon, or null
     * @param cmd associated command, or null
     * @param id item id, or -1
     * @return properly created FormItem
     */
    public static FormItem createCommandItem(String title, Image icon, Command cmd, int id) {
        FormItem item = new FormItem(title, icon);
        item.selectable = true;
        item.kind = KIND_COMMAND;
        item.defaultCommand = cmd;
        // Layout is forced so the null font is replaced by PLAIN_FONT in computeHeight before
        // painting.
        item.relayoutNeeded = true;
        // -1 means no id, as the javadoc says.
        item.tagIndex = id;
        item.font = null;
        return item;
    }

    /** Creates menu item from associated command
     *
     * @param cmd   source command for new item
     * @return properly created item
     */
    public static FormItem createFromCommand(Command cmd) {
        String title = cmd.getLabel();
        FormItem item = new FormItem(title);
        item.selectable = true;
        // Marked as header so that a tap sends the command through the command bar.
        item.kind = KIND_HEADER; // special handling
        item.setDefaultCommand(cmd);
        item.focused = false;
        item.icon = MenuScreen.pointIcon;
        return item;
    }

    public static FormItem createIconLabel(String label, Image icon) {
        FormItem item = new FormItem(label, icon);
        item.selectable = true;
        item.focused = false;
        item.kind = KIND_ICONLABEL;
        return item;
    }

    public static FormItem createCheckBox(String title, boolean checked) {
        FormItem item = new FormItem(title);
        item.checked = checked;
        // A failure to read the tile, for example before loadIcons ran, is printed and leaves the
        // box without an icon.
        try {
            item.icon = iconTiles.getImage(item.checked ? 3 : 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.selectable = true;
        item.focused = false;
        item.kind = KIND_CHECKBOX;
        return item;
    }

    public static FormItem createUncheckedBox(String title) {
        return createCheckBox(title, false);
    }

    public static FormItem createRadioButton(String title, boolean selected, int group) {
        FormItem item = new FormItem(title);
        item.checked = selected;
        try {
            item.icon = iconTiles.getImage(item.checked ? 1 : 0);
        } catch (Exception e) {
        }
        item.selectable = true;
        item.focused = false;
        item.kind = KIND_RADIOBOX;
        // Buttons with equal group numbers on one owner form one exclusive set in setChecked.
        item.group = group;
        return item;
    }

    public static FormItem createRadioItem(String title, int group) {
        return createRadioButton(title, false, group);
    }

    public static FormItem createSeparator() {
        FormItem item = new FormItem();
        item.kind = KIND_SEPARATOR;
        return item;
    }

    public static FormItem createSpacer(int size) {
        FormItem item = new FormItem();
        item.kind = KIND_SPACER;
        item.fixedHeight = size;
        return item;
    }

    public static FormItem createImage(Image image) {
        // Returns null for a null image, so callers must check the result before adding it.
        if (image == null) return null;
        FormItem item = new FormItem();
        item.icon = image;
        item.kind = KIND_IMAGE;
        item.alignment = 1;
        return item;
    }

    public static FormItem createSubMenu(String caption) {
        FormItem item = new FormItem(caption, Component.BOLD_FONT);
        item.kind = KIND_SUBMENU;
        item.focused = true;
        item.subItems = new Vector(4);
        if (ChoiceList.pointerEvents) {
            // With pointer input the group shows its expanded or collapsed icon; without it the
            // row has none.
            item.icon = item.expanded ? rotatedIcon : MenuScreen.pointIcon;
        }
        return item;
    }

    public static  FormItem createExpandable(String title) {
        FormItem item = new FormItem(title);
        item.kind = KIND_EXPANDABLE;
        item.focused = true;
        item.subItems = new Vector(1);
        item.icon = item.expanded ? rotatedIcon : MenuScreen.pointIcon;
        return item;
    }

    static  FormItem createSubForm(TextInputScreen owner, String label, Image icon) {
        FormItem item = new FormItem(label, icon);
        item.kind = KIND_SUBFORM;
        item.focused = true;
        item.selectable = true;
        item.searchField = owner;
        item.defaultCommand = selectCommand;
        item.backgroundColor = 0xFFFFE0;
        return item;
    }

    /**
     * Makes a row whose trimmed name is drawn plain with its value in bold below it; it reuses
     * KIND_SUBMENU but has no sub-items, so expanding it changes nothing in the owner.
     */
    public static  FormItem createValue(String param, String value) {
        if (param == null) {
            return null;
        }

        param = param.trim();

        FormItem item = new FormItem(param);

        // A null value becomes an empty string so wrapping always has text.
        if (value == null) {
            value = "";
        }
        
        item.value = value;
        item.kind = KIND_SUBMENU;
        item.focused = false;

        return item;
    }

    /** Creates and returns new parameter-value pair component
     *
     * @param param parameter label
     * @param value parameter's value
     * @return properly created FormItem
     */
    public static FormItem createLabelValue(String param, String value) {
        if (param == null) {
            return null;
        }

        param = param.trim();
        // Adds a colon when missing, so "Name" becomes "Name:" and "Name:" stays as it is.
        if (!param.endsWith(":")) {
            param += ":";
        }

        FormItem item = new FormItem(param);

        if (value == null) {
            value = "";
        }
        
        item.value = value;
        item.kind = KIND_LABEL;
        item.focused = true;

        return item;
    }

    public final void setValue(String value) {
        valueWrapped = false;
        this.value = value;
        // Sets dirty so the row is measured again for the new value.
        dirty = true;
    }

    /**
     * Wraps lines of the text.
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        char[] string = text.toCharArray();
        int begin = 0;
        int breakAt = 0, lastBegin = 0;
        // One 'O' width is kept in reserve; the width checked at i covers only the characters
        // before i.
        maxWidth -= font.charWidth('O');
        for (int i = 0; i < string.length; i++) {
            boolean isDashEnd = string[i] == '-' || string[i] == '/';
            boolean isSpaceEnd = string[i] == ' ';
            boolean isLineEnd = string[i] == '\n';
            if (!isLineEnd) {
                isLineEnd = string[i] == '\r';
            }
            int width = font.charsWidth(string, begin, i - begin);
            // A break happens at a line feed or carriage return, or once the text so far is too
            // wide; with 6-pixel characters and maxWidth 30, "ab cd ef" gives "ab", "cd" and "ef".
            if (isLineEnd || width > maxWidth) {
                int end;
                if (isLineEnd) {
                    end = i;
                } else if (breakAt > begin) {
                    end = breakAt;
                } else {
                    end = i - 1;
                }
                // Trim removes the spaces left at the break.
                lines.addElement(text.substring(begin, end).trim());
                if (isLineEnd) {
                    // The line-break character itself is skipped; a \r\n pair gives an extra empty
                    // line.
                    begin = end + 1;
                } else {
                    begin = end;
                }
            }
            if (isDashEnd) {
                // A dash or slash stays on the current line and the break goes after it.
                breakAt = i + 1;
            }
            if (isSpaceEnd) {
                // A space sets the break just after the last non-space character, so the space
                // starts the next line and is trimmed off.
                breakAt = lastBegin + 1;
            } else {
                lastBegin = i;
            }
        }
        // The rest of the text always becomes the last line, even when it is empty.
        lines.addElement(text.substring(begin).trim());

        String[] result = new String[lines.size()];
        Enumeration enLines = lines.elements();

        int t = 0;
        while (enLines.hasMoreElements()) {
            result[t++] = (String) enLines.nextElement();
        }
        return result;
    }

}
