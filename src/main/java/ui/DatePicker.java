/*
 * Shows the text of one chosen item from a list of Components, with key input turned off. Firing
 * it, or its own event 3 while the select command is the back command, opens a ChoiceList picker
 * filled with the items and focused on the current choice. When the picker's command bar reports
 * the select command, the focused item becomes the selection and the picker is closed with goBack.
 * The static factories build month and year lists whose items carry Integer tags.
 */
package ui;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import util.AppUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DatePicker extends TextInputScreen
{

	private Vector items;
	private Component selectedItem;
	private String title;

	public DatePicker( final String title, final Vector items,
			final Component selectedItem )
	{
		// this is an empty editor that doesn't support keypresses but will show 
		// items selected in the list
		super();
		// With key input off, paintContent never draws the cursor.
		keyInputEnabled = false;

		// remember the controls!
		this.title = title;
		this.items = items;

		selectable = true;
		focused = false;

		setSelected( selectedItem );

		// Nothing can be typed here, so the symbol-insert command is dropped.
		removeCommand( INSERT_SYMBOL );
		// Removing and then re-adding this puts it in the listener list that addListener builds,
		// which notifyListeners then uses instead of the single listener slot.
		removeListener( this );
		setDefaultCommand( MenuScreen.selectCommand );
		addListener( this );
	}

	public DatePicker( final String title, final Vector items )
	{
		this( title, items, null );
	}

	public final void setSelected( final Component selectedItem )
	{
		// Event 1 fires only when the reference changes, but the text is refreshed every time, so
		// an item whose text changed is still shown correctly.
		if ( this.selectedItem != selectedItem )
		{
			this.selectedItem = selectedItem;
			notifyListeners( (short) 1 );
		}

		setText( this.selectedItem == null ? "" : this.selectedItem.getText() );
	}

	public final void selectByTag( final Object tag )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			final Component item = (Component) items.elementAt( i );
			// Each item's tag must be non-null here; the first match wins, and with no match the
			// selection stays as it was.
			if ( item.tag.equals( tag ) == true )
			{
				setSelected( item );
				return;
			}
		}
	}

	public final Object getSelectedTag()
	{
		return selectedItem != null ? selectedItem.tag : null;
	}

	protected final boolean onFire()
	{
		openPicker();
		return true;
	}

	public final Component getSelected()
	{
		return selectedItem;
	}

	public final void onComponentEvent( final Component source, final short eventID )
	{
		// The back command is checked first for any source, then this editor's own event, and only
		// then a select coming from the picker's command bar.
		if ( source.getBackCommand() == MenuScreen.goBackCommand )
			ChoiceList.goBack();
		else if ( source == this
				&& eventID == 3
				&& source.getBackCommand() == MenuScreen.selectCommand )
		{
			openPicker();
		}
		else if ( source.getBackCommand() == MenuScreen.selectCommand
				&& source.getOwner().commandBar == source )
		{
			Component item = source.getOwner().getSelectedItem();
			// With nothing focused in the picker, the picker stays open and the selection is
			// unchanged.
			if ( item == null ) return;
			setSelected( item );
			ChoiceList.goBack();
		}
	}

	public final void openPicker()
	{
		ChoiceList pickerForm = new ChoiceList( title );
		pickerForm.selectable = false;

		// add all controls.. 
		// we always select one item if at least one item exists..
		final int count = items == null ? 0 : items.size();
		for ( int i = 0; i < count; i++ )
		{
			Component item = (Component) items.elementAt( i );
			// Items are reused on every opening, so their selected flags are cleared before they
			// are added again.
			item.selected = false;
			pickerForm.add( item );
		}

		// focus on selected item
		pickerForm.focus( selectedItem == null ? (Component) items
				.elementAt( 0 ) : selectedItem );

		pickerForm.commandBar.addCommand( MenuScreen.goBackCommand );
		pickerForm.commandBar.addCommand( MenuScreen.selectCommand );

		// Routes the picker's command events back to onComponentEvent on this editor.
		pickerForm.commandBar.addListener( this );

		ChoiceList.show( pickerForm );
	}

	protected final void paintContent( final Graphics g )
	{
		final int cw = cachedWidth;
		final int ch = cachedHeight;

		final char[] text = getDisplayChars( selected );
		final int cursorX = this.cursorX;
		final int cursorPos = this.cursorPos;
		final int textLength = this.textLength;

		// paint background - if we are focused, highlight the frame as well
		g.setColor( selected ? 0xf1f5fa : backgroundColor );
		g.fillRect( 0, 0, cw, ch );
		if ( this.selectable ) Component.paintBorder( g, 0, 0, cw, ch, selected );

		// paint expand button, that also shows that this button can be
		// pressed to open item picker
		final int ebWidth = FormItem.rotatedIcon.getWidth();
		final int ebHeight = FormItem.rotatedIcon.getHeight();
		// Centres the button vertically: ch 30 and an icon 10 high give ebY = 15 - 5 = 10.
		final int ebY = ch / 2 - ebHeight / 2;
		g.drawImage( FormItem.rotatedIcon, cw - ebWidth - 4, ebY, Graphics.LEFT
				| Graphics.TOP );

		// clip text that we are about to paint
		g.setClip( 4, g.getClipY(), cw - 10 - ebWidth - 4, ch );

		// only display editor's content if it is non-empty
		if ( text.length != 0 )
		{
			g.setColor( foreground ); // text color
			final int ascent = 4;
			int x = -scrollOffset + 2;
			// A focused editor always draws left-aligned, whatever alignment is set.
			if ( alignment == 0 || selected == true )
				g.drawChars( text, 0, textLength, x + 2, ascent,
						Graphics.LEFT | Graphics.TOP );
			else if ( alignment == 2 )
				g.drawChars( text, 0, textLength, cw - x, 0,
						Graphics.RIGHT | Graphics.TOP );
			else if ( alignment == 1 )
				g.drawChars( text, 0, textLength, cw / 2 - x, 0,
						Graphics.HCENTER | Graphics.TOP );
		}

		// if component is empty and not focused but has hint, show hint
		if ( getText().length() == 0 && hint != null
				&& hint.length() != 0
				&& this.selected == false )
		{
			g.setColor( 0x808080 );
			g.drawString( hint, 4, 4, Graphics.TOP | Graphics.LEFT );
		}

		// if this editor is focused, paint a marker
		if ( this.selected == true && keyInputEnabled == true )
		{
			paintCursor( g, text, cursorPos, cursorX, cycleReset ? (byte) 2
					: (byte) 1 );
		}

		// paint icon, if any and if there's room available
		if ( icon != null && alignment == 0
				&& icon.getHeight() < ch ) // must be smaller due to border
		{
			final int iconY = ch / 2 - icon.getHeight() / 2;
			g.drawImage( icon, cw - 4, iconY, Graphics.RIGHT | Graphics.TOP );
		}
	}

	/**
	 * Leaving this empty keeps scrollOffset fixed, so the text never shifts sideways.
	 */
	protected final void adjustScroll( final Font c_font, final char[] text,
			final int cursorPos, int width )
	{
		// don't allow text scrolling for this editor
	}

	public static DatePicker createMonthPicker()
	{
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime( date );
		// Calendar.MONTH counts from zero, which matches the index into monthNames.
		int currentMonthIndex = c.get( Calendar.MONTH );

		return createMonthPicker( currentMonthIndex );
	}

	private static DatePicker createMonthPicker( int currentMonthIndex )
	{
		FormItem selectedItem = null;
		Vector items = new Vector( AppUtils.monthNames.length );
		for ( int i = 0; i < AppUtils.monthNames.length; i++ )
		{
			FormItem item = FormItem.createWithIcon( AppUtils.monthNames[i],
					(Image) null );
			item.tag = new Integer( i );
			items.addElement( item );

			if ( currentMonthIndex == i ) selectedItem = item;
		}
		return new DatePicker( "Укажите месяц", items, selectedItem );
	}

	public static DatePicker createYearPicker( final Date date )
	{
		Calendar c = Calendar.getInstance();
		c.setTime( date );
		int currentYear = c.get( Calendar.YEAR );

		FormItem selectedItem = null;
		// For a current year Y the loop stops before Y + 1, so the list is Y-3, Y-2, Y-1 and Y,
		// four items, and Y is selected.
		final int yearsBefore = currentYear - 3;
		final int yearsAfter = currentYear + 1;
		Vector items = new Vector( yearsAfter - yearsBefore );
		for ( int i = yearsBefore; i < yearsAfter; i++ )
		{
			FormItem item = FormItem.createWithIcon( String.valueOf( i ), (Image) null );
			item.tag = new Integer( i );
			items.addElement( item );

			if ( i == currentYear ) selectedItem = item;
		}
		return new DatePicker( "Укажите год", items, selectedItem );
	}

	public final void release()
	{
		super.release();
		title = null;

		// The items are released together with this editor, so they must not be shown again
		// afterwards.
		if ( items != null )
		{
			for ( int i = 0; i < items.size(); i++ )
			{
				Component it = (Component) items.elementAt( i );
				it.release();
			}
		}
		items = null;

		selectedItem = null;
	}

}
