package ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every list item. Subclasses supply computeHeight and paintContent, and the owning
 * ChoiceList paints them.
 */
public abstract class Component
{

	public static final Font PLAIN_FONT;
	public static final Font BOLD_FONT;
	public static final Font SMALL_FONT;

	/**
	 * Plain and bold follow the device default face and size; the small font always uses the
	 * system face.
	 */
	static
	{
		final Font defFont = Font.getDefaultFont();
		final int defFace = defFont.getFace();
		final int defSize = defFont.getSize();
		PLAIN_FONT = Font.getFont( defFace, Font.STYLE_PLAIN, defSize );
		BOLD_FONT = Font.getFont( defFace, Font.STYLE_BOLD, defSize );
		SMALL_FONT = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL );
	}

	public Font font;
	public int foreground;
	public int highlightColor;
	public int backgroundColor;
	public boolean selectable;
	public boolean focused;
	public int alignment;
	protected String text;
	public Image icon;
	protected boolean dirty;
	public long timestamp;

	protected boolean selected;
	protected boolean visible;
	protected ChoiceList owner;
	protected boolean active;
	protected boolean relayoutNeeded;
	protected int padLeft;
	protected int padTop;
	protected int cachedHeight;
	protected int cachedWidth;
	public int fixedHeight;

	protected Vector commands;
	protected Command defaultCommand;
	protected boolean commandsChanged;
	protected Command backCommand;
	private ComponentListener listener;
	private Vector listeners;

	public Component()
	{
		font = PLAIN_FONT;
		foreground = 0x000000;
		highlightColor = 0xffffff;
		backgroundColor = 0xffffff;
		// -1 means the height is computed, not fixed.
		fixedHeight = -1;
		selectable = false;
		dirty = false;
		focused = false;
		relayoutNeeded = false;
		alignment = 0;
		commands = null;
		defaultCommand = null;
		commandsChanged = false;
		backCommand = null;
		listener = null;
		listeners = null;
		tagIndex = -1;
	}

	public void setText( String text )
	{
		// Strings are compared by reference, so an equal string in a new object still counts as a
		// change and marks the item dirty.
		if ( this.text != text )
		{
			this.text = text;
			dirty = true;
			if ( owner != null ) owner.repaintNeeded = true;
			// Event 0 is sent only when the text changes.
			notifyListeners( (short) 0 );
		}
	}

	public String getText()
	{
		return text;
	}

	public final ChoiceList getOwner(){ return owner; }

	/**
	 * Translates so paintContent draws at 0,0 within w by h. Afterwards it restores the caller's
	 * clip, colour and font.
	 */
	final void paint( final Graphics g, final int x, final int y,
			final int w, final int h )
	{
		// this is agressive clipping - set and save clipping at same time..
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		g.setClip( cx, cy, cw, ch );
		g.translate( x, y );
		// Intersects with the saved clip, so content cannot draw outside either area.
		g.clipRect( 0, 0, w, h );

		// save state and prepare it for painting
		final int color = g.getColor();
		final Font f = g.getFont();
		g.setColor( foreground );
		g.setFont( font );

		paintContent( g );

		// restore translation
		g.translate( -x, -y );

		// The clip is restored only after the translation is undone, because clip coordinates are
		// relative to the translation.
		g.setClip( cx, cy, cw, ch );
		g.setColor( color );
		g.setFont( f );
	}

	protected void paintBackground( final Graphics g, final int x, final int y,
			final int w, final int h )
	{
		// Odd-indexed items get the stripe colour only while focused. The owner is read only when
		// focused is true.
		boolean striped = focused && owner.stripedRows
				&& owner.items.indexOf( this ) % 2 == 1;
		g.setColor( striped ? 0xf1f5fa : backgroundColor );
		g.fillRect( x, y, w, h );
	}

	protected abstract void paintContent( final Graphics g );

	public final void repaint()
	{
		if ( owner != null )
		{
			owner.repaintNeeded = true;
			owner.repaint();
		}
	}

	/**
	 * 
	 * @param availWidth
	 * @return height for the component
	 */
	final int getHeight( final int availWidth )
	{
		// A fixed height bypasses the cache and leaves the dirty flag as it is.
		if ( fixedHeight != -1 ) return cachedHeight = fixedHeight;

		// as a performance optimization, return cached value if this
		// item did not change and width is the same as last time
		if ( dirty == false && cachedWidth == availWidth )
			return cachedHeight;
		cachedWidth = availWidth;

		// compute and cache the height
		cachedHeight = computeHeight( availWidth );
		// The cache counts as valid only after a fresh computeHeight at this width.
		dirty = false;
		return cachedHeight;
	}

	protected abstract int computeHeight( int availWidth );

	protected boolean onKeyDown( final int key )
	{
		return false;
	}

	protected boolean onKeyUp( final int key )
	{
		return false;
	}

	protected boolean onPointer( final int pressCount, final int pressReleaseY )
	{
		return false;
	}

	protected boolean onFire()
	{
		return false;
	}

	/**
	 * Returns false when not selectable or already selected. Only the single listener gets event 4
	 * (select) or 5 (deselect), never the listener list.
	 */
	public final boolean select()
	{
		if ( selectable == false || selected == true ) return false;
		selected = true;
		if ( listener != null )
			listener.onComponentEvent( this, (short) 4 );
		return true;
	}

	public final boolean deselect()
	{
		if ( selectable == false || selected == false ) return false;
		selected = false;
		if ( listener != null )
			listener.onComponentEvent( this, (short) 5 );
		return true;
	}

	// =============================================================
	// ================= COMMAND HANDLING =========================
	// =============================================================

	/**
	 * Set the default command. Only one default command is allowed at a
	 * time, previously set default command is replaced. Can be
	 * <code>null</code>.
	 * 
	 * @param cmd
	 *            default command
	 * @see #addCommand(Command)
	 * @see #removeCommand(Command)
	 */
	public void setDefaultCommand( final Command cmd )
	{
		if ( cmd != defaultCommand )
		{
			defaultCommand = cmd;
			commandsChanged = true;
		}
	}

	/**
	 * Add a command.
	 * 
	 * @param cmd
	 *            command to be added
	 * @see #removeCommand(Command)
	 * @see #setDefaultCommand(Command)
	 */
	public final boolean addCommand( final Command cmd )
	{
		if ( cmd == null ) return false;
		if ( commands == null ) commands = new Vector();
		if ( commands.contains( cmd ) == false )
		{
			commands.addElement( cmd );
			commandsChanged = true;
			return true;
		}
		return false;
	}

	/**
	 * Remove all commands and clear default command.
	 */
	public final void clearCommands()
	{
		if ( commands != null )
		{
			commands.removeAllElements();
			commandsChanged = true;
		}
		// Marks a change only if there was a default command to clear.
		if ( defaultCommand != null ) commandsChanged = true;
		defaultCommand = null;
		commands = null;
	}

	/**
	 * Remove a command.
	 * 
	 * @param cmd
	 *            command to be removed
	 * @see #addCommand(Command)
	 * @see #setDefaultCommand(Command)
	 */
	public final boolean removeCommand( final Command cmd )
	{
		// The list is checked first, so a command that is both listed and default only leaves the
		// list.
		if ( commands != null && commands.contains( cmd ) == true )
		{
			commands.removeElement( cmd );
			commandsChanged = true;
			return true;
		}
		else if ( cmd == defaultCommand )
		{
			defaultCommand = null;
			commandsChanged = true;
			return true;
		}
		return false;
	}

	public final Command getBackCommand()
	{
		return backCommand;
	}

	/**
	 * Assign a listener to this component.
	 */
	public final void setListener( final ComponentListener l )
	{
		// once the list is made only it is notified: the new listener takes the old one's place there
		if ( listeners != null )
		{
			listeners.removeElement( listener );
			if ( l != null && listeners.contains( l ) == false ) listeners.addElement( l );
		}
		listener = l;

		// re-attach the owner's command listener
		if ( owner != null && ChoiceList.useCommandListener )
		{
			owner.setCommandListener( owner.commandBar );
		}
	}

	/**
	 * Add a listener to this component.
	 */
	public final void addListener( final ComponentListener l )
	{
		// re-attach the owner's command listener
		if ( owner != null && ChoiceList.useCommandListener )
		{
			owner.setCommandListener( owner.commandBar );
		}

		// The command listener is re-attached even when l is null.
		if ( l == null ) return;

		if ( listeners == null )
		{
			listeners = new Vector();
			// The single listener is carried into the new list so it keeps being notified.
			if ( listener != null ) listeners.addElement( listener );
		}

		if ( listeners.contains( l ) == false )
		{
			listeners.addElement( l );
		}
	}

	/**
	 * Remove a listener from this component.
	 */
	public final void removeListener( final ComponentListener l )
	{
		// Clears the single listener as well, so it is not notified from the no-list branch
		// either.
		if ( listener == l ) listener = null;

		if ( listeners != null && listeners.contains( l ) == true )
		{
			listeners.removeElement( l );
		}
	}

	protected void notifyListeners( short eventId )
	{
		try
		{
			if ( listeners != null )
			{
				listeners.trimToSize();
				// notify all listeners on element change
				for ( int i = 0; i < listeners.size(); i++ )
				{
					final ComponentListener cl = (ComponentListener) listeners
							.elementAt( i );
					// Null entries are skipped.
					if ( cl == null ) continue;

					try
					{
						// An exception from one listener is swallowed so the rest still run.
						cl.onComponentEvent( this, eventId );
					}
					catch ( Exception cle )
					{
					}
				}
			}
			else
			{
				// Without a list, only the single listener is notified.
				if ( listener != null )
					listener.onComponentEvent( this, eventId );
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * After this the component holds no font, text, icon or tag.
	 */
	public void release()
	{
		font = null;
		text = null;
		icon = null;
		tag = null;
	}

	/**
	 * Returns the inset for content. h=40 gives arc min(10,5)=5 and inset max(2,2)=2; a short h=12
	 * gives arc 3 and inset still 2.
	 */
	protected static int paintBorder( final Graphics g, int x, int y, int w,
			int h, final boolean focused )
	{
		final int arc = Math.min( h / 4, 5 );
		if ( focused == true )
		{
			g.setColor( 0x0080FF );
			g.drawRoundRect( x, y, w - 1, h - 1, arc, arc );
		}
		g.setColor( 0x000080 );
		// The inner frame sits 1px inside the focus ring; w and h shrink by 2 for it.
		g.drawRect( ++x, ++y, ( w -= 2 ) - 1, ( h -= 2 ) - 1 );

		return Math.max( 2, arc / 2 );
	}

	public Object tag;
	public int tagIndex;

}
