/*
 * Draws and drives a soft-key command bar for a ChoiceList owner, with a pop-up menu when there
 * are more than two commands. rebuildCommands merges the selected item's commands, this bar's own
 * commands and a default into barCommands and sorts them by priority. Past two entries, it turns
 * all but the first into menu labels. paintContent calls it lazily whenever a commandsChanged flag
 * is set. Key, pointer and native command input each pick a command, store it in backCommand and
 * fire event 3 through notifyListeners, which also forwards it to the selected item when the
 * command belongs to it.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.payment.AppConfig;
import util.AppUtils;
import util.PriorityComparator;

public final class MenuScreen extends Component implements ComponentListener, PriorityComparator, CommandListener {
	private static Font defaultFont;

	public static final Command okCommand = new Command("OK", Command.OK, 10);
	public static final Command exitCommand = new Command("Выход", Command.EXIT, 9);
	public static final Command goBackCommand;
	public static final Command selectCommand;

	/**
	 * True while the pop-up is shown; it changes the left label, hides the menu label and makes
	 * key codes -1 and -2 move the menu selection.
	 */
	boolean subMenuOpen;
	public boolean barVisible;
	/**
	 * Merged commands in ascending priority order; element 0 is bound to the left soft key and,
	 * with exactly two commands, element 1 to the right.
	 */
	private Vector barCommands;
	/**
	 * One label for each barCommands entry from index 1 on, each tagged with its command; null
	 * when there are two or fewer commands.
	 */
	private Vector menuItems;
	private int selectedIndex;
	/**
	 * Pixel height of the pop-up: 5 for its gradient top edge plus each label's height; stays -1
	 * until a rebuild with more than two commands.
	 */
	private int menuHeight;
	private static Image menuItemIcon;
	public static Image pointIcon;
	/**
	 * Fallback default used when the selected item supplies none; set through setDefaultCommand.
	 */
	private Command menuDefault;

	public static void loadImages() {
		// A missing image resource leaves the icon null instead of failing.
		try {
			menuItemIcon = Image.createImage("/iMenuItem.png");
		} catch (final IOException ex) {
		}

		try {
			pointIcon = Image.createImage("/iPoint.png");
		} catch (final IOException ex2) {
		}
	}

	MenuScreen(final ChoiceList display) {
		this.subMenuOpen = false;
		this.barVisible = true;
		this.barCommands = new Vector();
		this.menuItems = null;
		this.selectedIndex = -1;
		this.menuHeight = -1;
		this.owner = display;
		this.font = MenuScreen.defaultFont;
		this.foreground = 0;
		// With a native menu the bar takes no height; otherwise it takes font height plus 6, plus
		// 1 for the divider line drawn above the gradient, plus 4 with extra spacing, e.g. font 16
		// gives 23 or 27.
		this.fixedHeight = ChoiceList.nativeMenu ? 0 : (this.font.getHeight() + 6);
		if (!ChoiceList.nativeMenu) {
			++this.fixedHeight;
			if (ChoiceList.extraSpacing) {
				this.fixedHeight += 4;
			}
		}
	}

	private void rebuildCommands(final Component component) {
		// Cleared first so it ends up set only when a default is actually added to the bar below.
		this.defaultCommand = null;

		final Command defaultCommand = (component == null) ? null : component.defaultCommand;
		final Vector vector = (component == null) ? null : component.commands;
		// In native mode the owner's command set is rebuilt. Previous bar commands and the
		// fallback default are removed, then the default, this bar's own commands and the item's
		// commands are added.
		if (ChoiceList.nativeMenu && this.owner != null) {
			final int n = (this.commands == null) ? 0 : this.commands.size();
			for (int i = 0; i < this.barCommands.size(); ++i) {
				this.owner.removeCommand((Command) this.barCommands.elementAt(i));
			}
			this.owner.removeCommand(this.menuDefault);
			if (defaultCommand != null) {
				this.owner.addCommand(defaultCommand);
			} else if (this.menuDefault != null) {
				this.owner.addCommand(this.menuDefault);
			}
			for (int j = 0; j < n; ++j) {
				this.owner.addCommand((Command) this.commands.elementAt(j));
			}
			if (defaultCommand != null) {
				this.owner.addCommand(defaultCommand);
			}
			if (vector != null) {
				for (int k = 0; k < vector.size(); ++k) {
					this.owner.addCommand((Command) vector.elementAt(k));
				}
			}
		}
		this.barCommands.removeAllElements();
		this.menuItems = null;
		final Command menuDefault = this.menuDefault;
		final Vector commands = this.commands;
		// Item commands go first, then this bar's own; contains checks drop duplicates, so a
		// command shared by the item and the bar appears once.
		if (vector != null) {
			for (int i = 0; i < vector.size(); ++i) {
				final Command command = (Command) vector.elementAt(i);
				if (!this.barCommands.contains(command)) {
					this.barCommands.addElement(command);
				}
			}
		}
		if (commands != null) {
			for (int i = 0; i < commands.size(); ++i) {
				final Command command = (Command) commands.elementAt(i);
				if (!this.barCommands.contains(command)) {
					this.barCommands.addElement(command);
				}
			}
		}
		// The item's default wins over the fallback; either is added, and made defaultCommand,
		// only when not already in the list.
		if (defaultCommand != null && !this.barCommands.contains(defaultCommand)) {
			this.barCommands.addElement(defaultCommand);
			this.defaultCommand = defaultCommand;
		} else if (menuDefault != null && !this.barCommands.contains(menuDefault)) {
			this.barCommands.addElement(menuDefault);
			this.defaultCommand = menuDefault;
		}
		// Sorted by compare, lowest priority value first, so priorities 9, 1, 5 become 1, 5, 9 and
		// the priority 1 command lands on the left soft key.
		if (this.barCommands.size() > 1) {
			AppUtils.sort(this.barCommands, this);
		}
		final int size;
		// With three or more commands, the priority 5 and 9 commands from that example become menu
		// labels and the right soft key shows the menu label instead.
		if ((size = this.barCommands.size()) > 2) {
			this.menuHeight = 5;
			for (int i = 1; i < size; ++i) {
				final Command command = (Command) this.barCommands.elementAt(i);
				final Component iconLabel = FormItem.createIconLabel(command.getLabel(), MenuScreen.menuItemIcon);
				// The default command is shown bold so it stands out in the pop-up.
				iconLabel.font = ((command != this.defaultCommand) ? Component.PLAIN_FONT : Component.BOLD_FONT);
				// Height is measured at the screen width minus 4, leaving room for the 2-pixel
				// inset used when the labels are painted.
				this.menuHeight += iconLabel.getHeight(ChoiceList.width - 4);
				iconLabel.tag = command;
				if (this.menuItems == null) {
					this.menuItems = new Vector();
				}
				this.menuItems.addElement(iconLabel);
			}
			if (this.menuItems.size() > 0) {
				this.selectedIndex = 0;
			}
		}
		// Without menu labels the pop-up cannot stay open.
		if (this.menuItems == null) {
			this.subMenuOpen = false;
		}
		// Clearing both flags stops paintContent from rebuilding again until something changes.
		this.commandsChanged = false;
		if (component != null) {
			component.commandsChanged = false;
		}
	}

	public final void paintContent(final Graphics graphics) {
		try {
			graphics.setClip(0, 0, ChoiceList.width, ChoiceList.height);
			final Component current = this.owner.getSelectedItem();
			// Rebuilds lazily here, so a setDefaultCommand call or a change in the selected item's
			// commands shows on the next paint.
			if (this.commandsChanged || (current != null && current.commandsChanged)) {
				this.rebuildCommands(current);
			}
			if (!ChoiceList.nativeMenu) {
				if (this.barVisible) {
					ChoiceList.drawGradient(graphics, 0, ChoiceList.height - this.fixedHeight + 1, ChoiceList.width,
							this.fixedHeight - 1, 12369343, 14803683);
					graphics.setColor(6316128);
					graphics.drawLine(0, ChoiceList.height - this.fixedHeight, ChoiceList.width, ChoiceList.height - this.fixedHeight);
					final int size;
					if ((size = this.barCommands.size()) != 0) {
						graphics.setColor(this.foreground);
						graphics.setFont(this.font);
						final int height = this.font.getHeight();
						// Centres the text vertically in the bar, e.g. screen height 320, bar 23
						// and font 16 give y = 320 - 11 - 8 = 301.
						final int labelY = ChoiceList.height - this.fixedHeight / 2 - height / 2;
						// With the pop-up open the left key closes it, so it shows the back label.
						// With more than two commands the right key opens the menu, so its label
						// is hidden while the menu is open.
						String leftLabel = this.subMenuOpen ? "Назад" : ((Command) this.barCommands.elementAt(0)).getLabel();
						String rightLabel = null;
						if (size == 2) {
							rightLabel = ((Command) this.barCommands.elementAt(1)).getLabel();
						} else if (size > 2) {
							rightLabel = (this.subMenuOpen ? null : "Меню");
						}
						// When the configuration flag is off, the labels swap sides to match the
						// swapped soft keys in onKeyDown.
						if (!AppConfig.getInstance().enabled) {
							final String label = rightLabel;
							rightLabel = leftLabel;
							leftLabel = label;
						}
						if (leftLabel != null) {
							final int leftWidth = this.font.stringWidth(leftLabel);
							int rightWidth = 0;
							if (rightLabel != null) {
								rightWidth = this.font.stringWidth(rightLabel);
							}
							// If both labels don't fit across the screen, the left one is
							// shortened to "<".
							if (leftWidth + rightWidth > ChoiceList.width) {
								leftLabel = "<";
							}
							graphics.drawString(leftLabel, 2, labelY, Graphics.TOP | Graphics.LEFT);
						}
						if (rightLabel != null) {
							graphics.drawString(rightLabel, ChoiceList.width - 2, labelY, Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
				if (this.subMenuOpen) {
					// The pop-up sits directly above the bar: a 5-pixel gradient edge, then a
					// filled area with the labels stacked top to bottom.
					final int menuTop = ChoiceList.height - this.fixedHeight - this.menuHeight;
					ChoiceList.drawGradient(graphics, 0, menuTop, ChoiceList.width, 5, 14803683, 12369343);
					graphics.setColor(14803683);
					graphics.fillRect(0, menuTop + 5, ChoiceList.width, this.menuHeight - 5);
					int itemY = menuTop + 5;
					for (int i = 0; i < this.menuItems.size(); ++i) {
						final FormItem menuItem;
						(menuItem = (FormItem) this.menuItems.elementAt(i)).selected = (i == this.selectedIndex);
						menuItem.backgroundColor = 14803683;
						menuItem.padLeft = 2;
						// padLeft and padTop record where the label is drawn, and onPointer uses
						// them as its hit box, so a tap is only matched against labels already
						// painted.
						menuItem.padTop = itemY;
						menuItem.paintBackground(graphics, 0, itemY, ChoiceList.width, menuItem.cachedHeight);
						menuItem.paint(graphics, 2, itemY, menuItem.cachedWidth, menuItem.cachedHeight);
						itemY += menuItem.cachedHeight;
					}
				}
			}
		} catch (final Exception ex) {
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Native menu selections take the same path as soft keys: the chosen command becomes
		// backCommand and event 3 is fired.
		this.backCommand = command;
		this.notifyListeners((short) 3);
	}

	public final void onComponentEvent(final Component component, final short n) {
		// Event 4 rebuilds the bar from the component that raised it. Event 3 with the menu closed
		// picks the default command, or the only command when there is exactly one.
		if (n == 4) {
			this.rebuildCommands(component);
		} else if (n == 3) {
			final int size = this.barCommands.size();
			if (!this.subMenuOpen && this.defaultCommand != null) {
				this.backCommand = this.defaultCommand;
			}
			if (!this.subMenuOpen && size == 1) {
				this.backCommand = (Command) this.barCommands.elementAt(0);
			}
		}
		this.notifyListeners(n);
		this.backCommand = null;
	}

	protected final boolean onPointer(final int x, final int y) {
		// Taps are handled only while the pop-up is open; any tap closes it, and a tap inside a
		// label fires that label's command.
		if (!this.subMenuOpen) {
			return false;
		}
		boolean picked = false;
		for (int i = 0; i < this.menuItems.size(); ++i) {
			final Component component;
			if (ChoiceList.contains((component = (FormItem) this.menuItems.elementAt(i)).padLeft, component.padTop,
					component.cachedWidth, component.cachedHeight, x, y)) {
				this.selectedIndex = this.menuItems.indexOf(component);
				this.backCommand = (Command) component.tag;
				picked = true;
			}
		}
		this.setSubMenuOpen(false);
		if (picked) {
			this.notifyListeners((short) 3);
			this.backCommand = null;
			return true;
		}
		this.backCommand = null;
		return false;
	}

	protected final boolean onKeyDown(int n) {
		final int size = this.barCommands.size();
		// Left and right soft keys trade places unless the configuration says otherwise
		if (!AppConfig.getInstance().enabled) {
			if (n == -6) {
				n = -7;
			} else if (n == -7) {
				n = -6;
			}
		}
		switch (n) {
		// Key -11 scans the bar in priority order and acts on the first back, cancel, stop or exit
		// command. Back-like types navigate back, and exit fires the static exitCommand.
		case -11:
			for (int i = 0; i < size; ++i) {
				final int commandType;
				if ((commandType = ((Command) this.barCommands.elementAt(i)).getCommandType()) == Command.BACK
						|| commandType == Command.CANCEL || commandType == Command.STOP) {
					ChoiceList.goBack();
					return true;
				}
				if (commandType == Command.EXIT) {
					this.backCommand = exitCommand;
					this.notifyListeners((short) 3);
					this.backCommand = null;
					return true;
				}
			}
			break;
		case -5: {
			// With the menu closed, key -5 fires the default when there are more than two
			// commands, or the sole command when there is one. Otherwise it fires the selected
			// item's own default or its sole command.
			if (!this.subMenuOpen && size > 2 && this.defaultCommand != null) {
				this.backCommand = this.defaultCommand;
				this.notifyListeners((short) 3);
				this.backCommand = null;
				return true;
			}
			if (!this.subMenuOpen && size == 1) {
				this.backCommand = (Command) this.barCommands.elementAt(0);
				this.notifyListeners((short) 3);
				this.backCommand = null;
				return true;
			}
			final Component component;
			if (!this.subMenuOpen && size > 2 && (component = this.owner.getSelectedItem()) != null) {
				if (component.defaultCommand != null) {
					this.backCommand = component.defaultCommand;
					this.notifyListeners((short) 3);
					break;
				}
				if (component.commands != null && component.commands.size() == 1) {
					this.backCommand = (Command) component.commands.elementAt(0);
					this.notifyListeners((short) 3);
					break;
				}
			}
		}
			// otherwise handled like the right soft key
		case -7:
			// With exactly two commands, the right key fires the second one, which is shown as the
			// right label.
			if (size == 2) {
				this.backCommand = (Command) this.barCommands.elementAt(1);
				this.notifyListeners((short) 3);
				this.backCommand = null;
				return true;
			}
			// With more than two commands the right key opens the drawn pop-up; a second press
			// closes it and fires the selected label's command.
			if (!this.subMenuOpen && size > 2 && !ChoiceList.nativeMenu) {
				return this.setSubMenuOpen(true);
			}
			if (this.subMenuOpen && size > 2) {
				this.setSubMenuOpen(false);
				this.backCommand = (Command) ((FormItem) this.menuItems.elementAt(this.selectedIndex)).tag;
				this.notifyListeners((short) 3);
				this.backCommand = null;
				return true;
			}
			// In native mode the right key falls back to firing the default command.
			if (ChoiceList.nativeMenu && this.defaultCommand != null) {
				this.backCommand = this.defaultCommand;
				this.notifyListeners((short) 3);
			}
			break;
		case -6:
			// The left key closes an open pop-up before it will fire the first command.
			if (this.subMenuOpen) {
				return this.setSubMenuOpen(false);
			}
			if (size > 0) {
				this.backCommand = (Command) this.barCommands.elementAt(0);
				this.notifyListeners((short) 3);
				this.backCommand = null;
				return true;
			}
			break;
		case -2:
			if (!this.subMenuOpen) {
				return false;
			}
			// Key codes -2 and -1 move the pop-up selection down and up and wrap at either end,
			// e.g. from the last of 3 labels back to 0.
			++this.selectedIndex;
			if (this.selectedIndex >= this.menuItems.size()) {
				this.selectedIndex = 0;
			}
			repaint();
			return true;
		case -1:
			if (!this.subMenuOpen) {
				return false;
			}
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.menuItems.size() - 1;
			}
			repaint();
			return true;
		default:
			break;
		}
		return false;
	}

	private boolean setSubMenuOpen(final boolean subMenuOpen) {
		// Returns true only on a real change, so callers can report the key as handled; the owner
		// is repainted so the pop-up appears or disappears.
		if (this.subMenuOpen != subMenuOpen) {
			this.subMenuOpen = subMenuOpen;
			this.owner.repaint();
			return true;
		}
		return false;
	}

	protected final int computeHeight(final int n) {
		return this.fixedHeight;
	}

	final int getMenuHeight() {
		// Reports the pop-up height only while it is open, otherwise 0.
		return this.subMenuOpen ? this.menuHeight : 0;
	}

	protected final void notifyListeners(final short n) {
		try {
			super.notifyListeners(n);
			final Component owner;
			// After this bar's own listeners, the command is forwarded to the selected item only
			// if it is one of that item's commands or its default. The item's backCommand is set
			// first so its listeners see which command fired.
			if ((owner = this.owner.getSelectedItem()) != null && ((owner.commands != null
					&& owner.commands.contains(this.backCommand)) || owner.defaultCommand == this.backCommand)) {
				owner.backCommand = this.backCommand;
				owner.notifyListeners(n);
			}
		} catch (final Exception ex) {
		}
	}

	static {
		MenuScreen.defaultFont = Font.getDefaultFont();
		new Command("Информация", Command.HELP, 10);
		goBackCommand = new Command("Назад", Command.BACK, 0);
		selectCommand = new Command("Выбрать", Command.ITEM, 10);
	}

	public final void setDefaultCommand(final Command menuDefault) {
		// Only a real change marks the commands dirty, so the next paint rebuilds the bar.
		if (menuDefault != this.menuDefault) {
			this.menuDefault = menuDefault;
			this.commandsChanged = true;
		}
	}

	public final int compare(final Object o, final Object o2) {
		// Orders commands by ascending priority value; equal priorities compare as 0, so their
		// relative order is left to AppUtils.sort.
		final int priority = ((Command) o).getPriority();
		final int priority2 = ((Command) o2).getPriority();
		if (priority > priority2) {
			return 1;
		}
		if (priority < priority2) {
			return -1;
		}
		return 0;
	}
}
