package ui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.payment.Account;

/**
 * The screen: a title, a vertical scrolling list of components and a soft-key
 * command bar ({@link MenuScreen}). Screens shown with {@link #show} form a
 * stack that {@link #goBack} walks down.
 */
public class ChoiceList extends Canvas implements ComponentListener
{

	// device flags
	public static int width;
	public static int height;
	/** 4 = BlackBerry */
	public static int deviceType;
	public static boolean qwertyKeyboard;
	public static boolean useCommandListener;
	public static boolean nativeMenu;
	public static boolean pointerEvents;
	public static boolean extraSpacing;

	private static Display display;
	private static final Vector stack = new Vector();
	private static long lastInput = System.currentTimeMillis();

	static
	{
		// The property can be null, so it is checked before any string test.
		final String platform = System.getProperty( "microedition.platform" );
		if ( platform != null
				&& ( platform.startsWith( "RIM" ) || platform.indexOf( "BlackBerry" ) != -1 ) )
		{
			deviceType = 4;
		}
	}

	/** the command bar */
	public final MenuScreen commandBar;
	/** the components, top to bottom */
	public final Vector items = new Vector();
	/** screen id */
	public int state;
	/** caller's data */
	public Object data;
	/** paint every other row striped */
	public boolean stripedRows;
	/** focus the first selectable component when shown */
	public boolean selectable = true;
	/** set when a component changed: lay out again */
	public boolean repaintNeeded = true;

	// scrolling
	int offset;
	int contentHeight;
	int viewHeight;
	private int velocity;
	private boolean scrolling;
	private boolean bouncing;

	private int selectedIndex = -1;
	private int[] tops = new int[0];
	private int titleHeight;
	private int pressY;
	private int lastY;
	private long lastTime;
	private boolean dragged;

	public ChoiceList()
	{
		this( 0, null );
	}

	public ChoiceList( final String title )
	{
		this( 0, title );
	}

	public ChoiceList( final int id, final String title )
	{
		state = id;
		setTitle( title );
		// Without the native menu the canvas takes the whole screen and paints its own command
		// bar.
		setFullScreenMode( !nativeMenu );
		// The size is shared by all screens and is overwritten by whichever screen was built or
		// resized last.
		width = getWidth();
		height = getHeight();
		pointerEvents = hasPointerEvents();
		commandBar = new MenuScreen( this );
		// Only when this flag is set do lcdui commands go to the bar rather than to the painted
		// soft keys.
		if ( useCommandListener ) setCommandListener( commandBar );
	}

	public static void setDisplay( final Display d )
	{
		display = d;
	}

	/** The lcdui display the MIDlet set. */
	public static Display getDisplay()
	{
		return display;
	}

	/** The screen on top of the stack. */
	public static ChoiceList getCurrent()
	{
		return stack.isEmpty() ? null : (ChoiceList) stack.lastElement();
	}

	/**
	 * Make a screen current. A screen already on the stack becomes its top
	 * again (the ones above it are dropped); a new screen is pushed.
	 */
	public static void show( final Displayable d )
	{
		if ( d instanceof ChoiceList )
		{
			// A screen already on the stack keeps its place. Screens above it are cut off, so
			// showing a screen twice never adds it twice.
			final int i = stack.indexOf( d );
			if ( i == -1 )
				stack.addElement( d );
			else
				stack.setSize( i + 1 );
		}
		// A Displayable that is not a ChoiceList is shown but never pushed.
		if ( display != null ) display.setCurrent( d );
	}

	/** Drop the current screen and show the one below it. */
	public static void goBack()
	{
		// The bottom screen is never popped.
		if ( stack.size() > 1 )
		{
			stack.removeElementAt( stack.size() - 1 );
			show( getCurrent() );
		}
	}

	/** Take a screen off the stack (showing the one below if it was on top). */
	public static void removeScreen( final ChoiceList screen )
	{
		final boolean top = screen != null && screen == getCurrent();
		stack.removeElement( screen );
		// Removing a screen that is not on top changes only the stack, not the display.
		if ( top && stack.isEmpty() == false ) show( getCurrent() );
	}

	/** The screen on the stack with this id, or null. */
	public static ChoiceList findScreen( final int id )
	{
		// The search runs from the top, so the newest screen with a given id wins.
		for ( int i = stack.size() - 1; i >= 0; i-- )
		{
			final ChoiceList screen = (ChoiceList) stack.elementAt( i );
			if ( screen.state == id ) return screen;
		}
		return null;
	}

	/** Forget all screens. */
	public static void reset()
	{
		stack.removeAllElements();
	}

	/** Milliseconds since the last key or pointer event. */
	public static long getIdleTime()
	{
		return System.currentTimeMillis() - lastInput;
	}

	public static ChoiceList showAlert( final String title, final AlertType type,
			final String text )
	{
		return showDialog( 0, title, type, text, null, null );
	}

	public static ChoiceList showAlert( final String title, final AlertType type,
			final String text, final ComponentListener l )
	{
		return showDialog( 0, title, type, text, null, l );
	}

	/**
	 * Show a message with commands (OK when none). Any command closes the
	 * dialog, then the listener hears it.
	 */
	public static ChoiceList showDialog( final int id, final String title,
			final AlertType type, final String text, final Command[] commands,
			final ComponentListener l )
	{
		final ChoiceList dialog = new ChoiceList( id, title );
		if ( text != null ) dialog.add( new FormItem( text ) );
		if ( type != null && display != null ) type.playSound( display );
		return dialog.openDialog( commands, l );
	}

	/** The balances dialog: the image, each balance, the currencies of the cards. */
	public static ChoiceList showDialog( final int id, final Vector balances,
			final int[] qvc, final ComponentListener l, final Image image )
	{
		final ChoiceList dialog = new ChoiceList( id, "Баланс" );
		if ( image != null ) dialog.add( FormItem.createImage( image ) );
		for ( int i = 0; balances != null && i < balances.size(); i++ )
		{
			dialog.add( new FormItem( balances.elementAt( i ).toString() ) );
		}
		for ( int i = 0; qvc != null && i < qvc.length; i++ )
		{
			dialog.add( FormItem.createLabelValue( "Карта",
					Account.getInstance().getCurrencyName( qvc[i] ) ) );
		}
		return dialog.openDialog( null, l );
	}

	private ChoiceList openDialog( Command[] commands, final ComponentListener l )
	{
		// With no commands given, OK is the one way to close the dialog.
		if ( commands == null ) commands = new Command[] { MenuScreen.okCommand };
		for ( int i = 0; i < commands.length; i++ )
		{
			commandBar.addCommand( commands[i] );
		}
		// The dialog listens to its own bar first, then the caller's listener is added.
		commandBar.setListener( this );
		commandBar.addListener( l );
		show( this );
		return this;
	}

	/** A dialog closes on any command of its bar. */
	public void onComponentEvent( final Component source, final short eventID )
	{
		if ( eventID == 3 && source == commandBar ) removeScreen( this );
	}

	public void add( final Component c )
	{
		insertAt( c, items.size() );
	}

	public void insertAt( final Component c, int index )
	{
		if ( c == null ) return;
		if ( index < 0 ) index = 0;
		if ( index > items.size() ) index = items.size();
		c.owner = this;
		items.insertElementAt( c, index );
		// The index is shifted so the same component keeps the focus after an insert above it.
		if ( index <= selectedIndex ) selectedIndex++;
		layoutChanged();
	}

	/** Add a caption line. */
	public void addText( final String text )
	{
		add( new FormItem( text ) );
	}

	public void remove( final Component c )
	{
		final int index = items.indexOf( c );
		if ( index == -1 ) return;
		items.removeElementAt( index );
		if ( c.owner == this ) c.owner = null;
		// A removal above the focus moves the focused index up by one.
		if ( index < selectedIndex )
		{
			selectedIndex--;
		}
		else if ( index == selectedIndex )
		{
			c.deselect();
			selectedIndex = -1;
			// The index now holds the component after the removed one. Focus goes to the first
			// selectable one below, or else the nearest one above.
			if ( nextSelectable( index - 1, 1 ) != -1 )
				setFocus( nextSelectable( index - 1, 1 ) );
			else
				setFocus( nextSelectable( index, -1 ) );
		}
		layoutChanged();
	}

	/** Remove all components. */
	public void clear()
	{
		final Component c = getSelectedItem();
		if ( c != null ) c.deselect();
		items.removeAllElements();
		selectedIndex = -1;
		// An offset kept from the old content could point past the empty list.
		offset = 0;
		layoutChanged();
	}

	/** Move the focus to a component of this screen. */
	public boolean focus( final Component c )
	{
		final int index = items.indexOf( c );
		if ( index == -1 || c.selectable == false ) return false;
		setFocus( index );
		return true;
	}

	public Component getSelectedItem()
	{
		return getItem( selectedIndex );
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public Component getItem( final int index )
	{
		return index < 0 || index >= items.size() ? null
				: (Component) items.elementAt( index );
	}

	/** The component with this tagIndex, or null. */
	public Component findByTagIndex( final int tagIndex )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( ( (Component) items.elementAt( i ) ).tagIndex == tagIndex )
				return (Component) items.elementAt( i );
		}
		return null;
	}

	/** Lay out again and repaint. */
	public void layoutChanged()
	{
		repaintNeeded = true;
		repaint();
	}

	/** The screen is (again) on the display. */
	public void onShow()
	{
		// Focus is given only once. A screen shown again keeps its old focus.
		if ( selectedIndex == -1 && selectable ) setFocus( nextSelectable( -1, 1 ) );
		layoutChanged();
	}

	protected void showNotify()
	{
		onShow();
	}

	protected void sizeChanged( final int w, final int h )
	{
		width = w;
		height = h;
		layoutChanged();
	}

	private int nextSelectable( int index, final int step )
	{
		// The search starts one step from index, so -1 with step 1 begins at the first component.
		// It returns -1 when nothing is selectable.
		for ( index += step; index >= 0 && index < items.size(); index += step )
		{
			if ( ( (Component) items.elementAt( index ) ).selectable ) return index;
		}
		return -1;
	}

	private void setFocus( final int index )
	{
		// A -1 from nextSelectable is ignored, so callers can pass its result straight in.
		if ( index == -1 ) return;
		final Component old = getSelectedItem();
		selectedIndex = index;
		final Component c = getSelectedItem();
		// Refocusing the focused component does not deselect it.
		if ( old != null && old != c ) old.deselect();
		c.select();
		// The bar hears event 4 with the newly focused component.
		commandBar.onComponentEvent( c, (short) 4 );
		repaintNeeded = true;
		scrollToFocus();
		repaint();
	}

	private void layout()
	{
		// The title height is the bold font plus 4 px, for the 2 px margin above and below the
		// text.
		titleHeight = getTitle() == null ? 0 : Component.BOLD_FONT.getHeight() + 4;
		viewHeight = height - titleHeight - commandBar.getHeight( width );
		synchronized ( items )
		{
			final int count = items.size();
			// tops has one entry more than items, so tops[i+1] - tops[i] is the height of
			// component i. Heights 20, 30 and 10 give {0, 20, 50, 60} and a contentHeight of 60.
			if ( tops.length != count + 1 ) tops = new int[count + 1];
			int y = 0;
			for ( int i = 0; i < count; i++ )
			{
				tops[i] = y;
				// 2 px of padding on each side are taken from the width.
				y += ( (Component) items.elementAt( i ) ).getHeight( width - 4 );
			}
			tops[count] = y;
			contentHeight = y;
		}
	}

	/** Scroll so that the focused component is in view. */
	private void scrollToFocus()
	{
		layout();
		if ( selectedIndex == -1 || selectedIndex >= items.size() ) return;
		final int top = tops[selectedIndex];
		final int bottom = tops[selectedIndex + 1];
		// The bottom is fixed first and the top second, so a component taller than the view shows
		// its top.
		if ( bottom - offset > viewHeight ) offset = bottom - viewHeight;
		if ( top < offset ) offset = top;
	}

	private int maxOffset()
	{
		return Math.max( 0, contentHeight - viewHeight );
	}

	protected void paint( final Graphics g )
	{
		g.setClip( 0, 0, width, height );
		// items may change while the screen is drawn (fields arriving): not between the layout and the loop
		synchronized ( items )
		{
			layout();
			if ( repaintNeeded )
			{
				repaintNeeded = false;
				if ( scrolling == false && bouncing == false )
					offset = Math.max( 0, Math.min( offset, maxOffset() ) );
			}

			g.setColor( 0xffffff );
			g.fillRect( 0, 0, width, height );

			// the components
			g.setClip( 0, titleHeight, width, viewHeight );
			for ( int i = 0; i < items.size(); i++ )
			{
				final int y = titleHeight + tops[i] - offset;
				final int h = tops[i + 1] - tops[i];
				final Component c = (Component) items.elementAt( i );
				// Position is recorded even for components skipped as out of view.
				c.padLeft = 2;
				c.padTop = y;
				// Components wholly above or below the view are not drawn.
				if ( y + h < titleHeight || y > titleHeight + viewHeight ) continue;
				c.paintBackground( g, 0, y, width, h );
				c.paint( g, 2, y, width - 4, h );
			}
		}

		// the scroll bar
		if ( contentHeight > viewHeight && viewHeight > 0 )
		{
			// The bar is sized in proportion to the view, at least 8 px. A view of 200 over
			// content of 800 gives 50 px. At offset 300 of maxOffset 600 the bar is 75 px below
			// the title. maxOffset is above 0 here because contentHeight > viewHeight, so the
			// division is defined.
			final int barHeight = Math.max( 8, viewHeight * viewHeight / contentHeight );
			final int barY = titleHeight + ( viewHeight - barHeight )
					* Math.max( 0, Math.min( offset, maxOffset() ) ) / maxOffset();
			g.setColor( 0x93ccfe );
			g.fillRect( width - 3, barY, 3, barHeight );
		}

		// the title
		g.setClip( 0, 0, width, height );
		if ( titleHeight > 0 )
		{
			drawGradient( g, 0, 0, width, titleHeight, 0xe1e1e1, 0xbcbcbc );
			g.setColor( 0x000000 );
			g.setFont( Component.BOLD_FONT );
			g.drawString( getTitle(), 2, 2, Graphics.TOP | Graphics.LEFT );
		}

		// the command bar
		commandBar.paint( g, 0, 0, width, height );
	}

	public static void drawGradient( final Graphics g, final int x, final int y,
			final int w, final int h, final int startColor, final int endColor )
	{
		fillGradient( true, g, x, y, w, h, startColor, endColor );
	}

	/** Fill a rectangle going from startColor to endColor downwards (vertical) or rightwards. */
	public static void fillGradient( final boolean vertical, final Graphics g,
			final int x, final int y, final int w, final int h, final int startColor,
			final int endColor )
	{
		final int steps = vertical ? h : w;
		for ( int i = 0; i < steps; i++ )
		{
			final int r = mix( startColor >> 16, endColor >> 16, i, steps );
			final int gr = mix( startColor >> 8, endColor >> 8, i, steps );
			final int b = mix( startColor, endColor, i, steps );
			g.setColor( r, gr, b );
			if ( vertical )
				g.drawLine( x, y + i, x + w - 1, y + i );
			else
				g.drawLine( x + i, y, x + i, y + h - 1 );
		}
	}

	private static int mix( int start, int end, final int i, final int steps )
	{
		// Only the low 8 bits are one channel, so the shifted colours are masked.
		start &= 0xff;
		end &= 0xff;
		// Dividing by steps - 1 makes the last line exactly endColor: 0 to 255 over 256 steps
		// gives 255 at i = 255. Math.max guards a single step.
		return start + ( end - start ) * i / Math.max( 1, steps - 1 );
	}

	/** A gradient filled box with a border of endColor. */
	public static void drawFrame( final Graphics g, final int x, final int y,
			final int w, final int h, final int startColor, final int endColor )
	{
		fillGradient( true, g, x, y, w, h, startColor, endColor );
		g.setColor( endColor );
		// The size is reduced by 1 so the border stays inside the w x h box.
		g.drawRect( x, y, w - 1, h - 1 );
	}

	public static boolean contains( final int x, final int y, final int w,
			final int h, final int px, final int py )
	{
		// The range is half-open: x + w and y + h are outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** Keys whose press a component took, on any screen: their release is not sent (presses and releases may interleave). */
	private static final Vector handledKeys = new Vector();

	protected void keyPressed( final int keyCode )
	{
		lastInput = System.currentTimeMillis();
		velocity = 0;
		final Component c = getSelectedItem();
		// -6 and -7 are the left and right soft keys, as the tap mapping below shows. While a
		// submenu is open, every key goes to the bar.
		if ( keyCode == -6 || keyCode == -7 || keyCode == -11 || commandBar.subMenuOpen )
		{
			commandBar.onKeyDown( keyCode );
		}
		else if ( c != null && c.onKeyDown( keyCode ) )
		{
			// The code is remembered so its release is swallowed rather than sent as onKeyUp.
			handledKeys.addElement( new Integer( keyCode ) );
			// handled by the component: its key-up is not sent
		}
		else if ( keyCode == -5 )
		{
			// The bar gets Fire only when no component used it.
			if ( c == null || c.onFire() == false ) commandBar.onKeyDown( keyCode );
		}
		else if ( keyCode == -1 || keyCode == -2 )
		{
			moveFocus( keyCode == -1 ? -1 : 1 );
		}
		repaint();
	}

	/**
	 * A key still held repeats only Up/Down; a character key not held is pressed again: the host reports as a repeat
	 * the next press of a key whose release came under another code.
	 */
	protected void keyRepeated( final int keyCode )
	{
		// held and taken are read before keyPressed, which may add the code again.
		final boolean held = handledKeys.contains( new Integer( keyCode ) );
		final int taken = handledKeys.size();
		// Up and Down (-1, -2) always repeat. A character key repeats only when none of its
		// presses is still taken.
		if ( keyCode == -1 || keyCode == -2 || keyCode > 0 && held == false )
			keyPressed( keyCode );
		// a held key's repeats are one press
		if ( held && handledKeys.size() > taken ) handledKeys.removeElement( new Integer( keyCode ) );
	}

	/** A release under another code than its press (Shift: '@' pressed, '2' released) ends the oldest taken press. */
	protected void keyReleased( final int keyCode )
	{
		final Component c = getSelectedItem();
		// A release matching a taken press ends that press only.
		if ( handledKeys.removeElement( new Integer( keyCode ) ) ) return;
		// Otherwise the oldest taken press ends, and the component hears onKeyUp only when none
		// were taken.
		if ( handledKeys.isEmpty() == false ) handledKeys.removeElementAt( 0 );
		else if ( c != null ) c.onKeyUp( keyCode );
	}

	/** Move the focus one component up or down, scrolling a step where the next one is out of view. */
	private void moveFocus( final int step )
	{
		layout();
		// Scrolling moves a third of the view, at least 1 px. A 300 px view moves 100 px.
		final int scrollStep = Math.max( 1, viewHeight / 3 );
		final int next = nextSelectable( selectedIndex, step );
		if ( step > 0 )
		{
			// If the focused component runs past the view's bottom, the screen scrolls through it
			// before the focus moves on.
			final boolean focusedOut = selectedIndex != -1
					&& tops[selectedIndex + 1] > offset + viewHeight;
			// Focus jumps only to a component starting within one step below the view. Otherwise
			// the screen scrolls a step.
			if ( focusedOut == false && next != -1
					&& tops[next] < offset + viewHeight + scrollStep )
				setFocus( next );
			else
				offset = Math.min( maxOffset(), offset + scrollStep );
		}
		else
		{
			final boolean focusedOut = selectedIndex != -1 && tops[selectedIndex] < offset;
			// This mirrors the downward case: the next component must end within one step above
			// the view.
			if ( focusedOut == false && next != -1
					&& tops[next + 1] > offset - scrollStep )
				setFocus( next );
			else
				offset = Math.max( 0, offset - scrollStep );
		}
	}

	protected void pointerPressed( final int x, final int y )
	{
		lastInput = System.currentTimeMillis();
		scrolling = false;
		velocity = 0;
		pressY = lastY = y;
		lastTime = lastInput;
		dragged = false;
	}

	protected void pointerDragged( final int x, final int y )
	{
		lastInput = System.currentTimeMillis();
		// Movement under 5 px is a tap, not a drag. Once dragging, every move scrolls.
		if ( commandBar.subMenuOpen || Math.abs( y - pressY ) < 5 && dragged == false ) return;
		dragged = true;
		// dt is at least 1 ms, to avoid dividing by zero.
		final long dt = Math.max( 1, lastInput - lastTime );
		// Speed is in pixels a second: 10 px in 20 ms gives 500.
		velocity = (int) ( ( lastY - y ) * 1000 / dt );
		// The offset is left unclamped so the list can be pulled past its ends.
		offset += lastY - y;
		lastY = y;
		lastTime = lastInput;
		repaint();
	}

	protected void pointerReleased( final int x, final int y )
	{
		lastInput = System.currentTimeMillis();
		if ( dragged )
		{
			// An overscroll bounces back. Otherwise a fling faster than 100 px/s whose last move
			// was under 100 ms ago keeps scrolling.
			if ( offset < 0 || offset > maxOffset() )
				new BounceThread( this, offset < 0 ).start();
			else if ( Math.abs( velocity ) > 100 && lastInput - lastTime < 100 )
				new ScrollThread( this, (byte) 0 ).start();
			return;
		}
		// The flag is read before onPointer. A tap made while the submenu was open goes no further
		// even if onPointer closes it.
		final boolean menuOpen = commandBar.subMenuOpen;
		if ( commandBar.onPointer( x, y ) || menuOpen ) return;
		if ( y >= height - commandBar.fixedHeight )
		{
			// soft keys: left half is the left key, right half the right key
			commandBar.onKeyDown( x < width / 2 ? -6 : -7 );
			repaint();
			return;
		}
		layout();
		for ( int i = 0; i < items.size(); i++ )
		{
			final int top = titleHeight + tops[i] - offset;
			final Component c = (Component) items.elementAt( i );
			// Only taps inside the view that land on a selectable component focus it.
			if ( y >= titleHeight && y < titleHeight + viewHeight && y >= top
					&& y < top + tops[i + 1] - tops[i] && c.selectable )
			{
				setFocus( i );
				c.onPointer( x, y );
				break;
			}
		}
		repaint();
	}

	static void setScrolling( final ChoiceList form, final boolean scrolling )
	{
		form.scrolling = scrolling;
	}

	static void setBouncing( final ChoiceList form, final boolean bouncing )
	{
		form.bouncing = bouncing;
	}

	/** the kinetic speed left, pixels a second */
	static int getVelocity( final ChoiceList form )
	{
		return form.velocity;
	}

	static boolean isBouncing( final ChoiceList form )
	{
		return form.bouncing;
	}

	static boolean isScrolling( final ChoiceList form )
	{
		return form.scrolling;
	}

	/** slow the kinetic scroll down */
	static void slowDown( final ChoiceList form, final int delta )
	{
		form.velocity -= delta;
	}

	static void finishScroll( final ChoiceList form )
	{
		form.velocity = 0;
	}

}
