package ui;

/**
 * Chains several parts into one editor. index is the current part, and parts whose mode is 1 are
 * skipped while moving.
 */
public final class CompositeInput implements Editable
{

	protected EditableText[] parts;
	/** index of the current part */
	protected int index;
	private TextInputScreen host;

	public CompositeInput( TextInputScreen host, final EditableText[] parts )
	{
		index = 0;
		this.host = host;
		this.parts = parts;
		selectFirst();
	}

	public final void setText( String text )
	{
		final int count = parts.length;
		// each part takes its own segment, in order
		for ( int i = 0, pos = 0; text != null && i < count && pos < text.length(); i++ )
		{
			final int end = Math.min( pos + parts[i].capacity(), text.length() );
			parts[i].setText( text.substring( pos, end ) );
			pos = end;
		}
	}

	public final boolean movePrevious()
	{
		// Steps back across parts while the current part cannot move or its caret falls below 0.
		while ( parts[index].movePrevious() == false
				|| parts[index].getCaret() < 0 )
		{
			// if this was first editable in chain just stay
			if ( index == 0 ) return false;
			// if first editable is disabled but this was not moved, false
			if ( index == 1 && parts[0].mode == 1 )
				return false;

			index--;
			notifyHost();

			// switch to previous editable (rolling back)
			if ( parts[index].mode != 1 )
				return parts[index].setCursor( parts[index].getText().length() - 1 );
			// NB! return if this is first editable
			if ( index == 0 ) return true;
			// The previous part has mode 1, so it is stepped over too.
			index--;
			notifyHost();
		}

		return true;
	}

	/**
	 * If every part has mode 1, index stays as it was and the host is not notified.
	 */
	public final void selectFirst()
	{
		final int count = parts.length;
		for ( int i = 0; i < count; i++ )
			if ( parts[i].mode != 1 )
			{
				index = i;
				parts[i].cursor = 0;
				notifyHost();
				break;
			}
	}

	public final boolean moveNext()
	{
		do
		{
			// if this editable was moved just stay
			if ( parts[index].moveNext() == true
					&& parts[index].getCaret() < parts[index].capacity() )
				return true;
			// if this was last editable in chain
			// stay and indicate end of chain
			if ( index == parts.length - 1 ) return false;
			// last element is disabled but this was not moved
			if ( index == parts.length - 2
					&& parts[parts.length - 1].mode == 1 )
				return false;

			index++;
			notifyHost();

			// switch to next editable (rolling forward)
			if ( parts[index].mode != 1 )
				return parts[index].setCursor( 0 );
		} while ( true );
	}

	public final boolean deletePrevious()
	{
		// Deletes only after a successful move back.
		return movePrevious() ? parts[index].deleteAtCursor() : false;
	}

	public final boolean insertChar( final char c,
			final boolean allowModifyNewOnly )
	{
		// just in case, cycle disabled chain
		if ( parts[index].mode == 1 )
		{
			// switch to next editable (rolling forward)
			if ( index < parts.length - 1 )
			{
				index++;
				// Recursion walks over consecutive mode 1 parts. index stays advanced even when
				// the insert fails.
				if ( insertChar( c, allowModifyNewOnly ) )
				{
					notifyHost();
					return true;
				}
			}
			return false;
		}

		return parts[index].insertChar( c, allowModifyNewOnly );
	}

	public final char[] getChars()
	{
		return getText().toCharArray();
	}

	public final String getText()
	{
		final StringBuffer sb = new StringBuffer();
		final int count = parts.length;
		for ( int i = 0; i < count; i++ )
			sb.append( parts[i].getText() );
		return new String( sb );
	}

	public final int getLength()
	{
		int count = 0;
		final int parts_count = parts.length;
		for ( int i = 0; i < parts_count; i++ )
			count += parts[i].getLength();
		return count;
	}

	/**
	 * Global caret is the lengths of earlier parts plus the caret in the current part. Lengths 2,2
	 * and caret 1 in the third part give 5.
	 */
	public final int getCaret()
	{
		int caret = 0;
		try
		{
			caret = parts[index].getCaret();
			for ( int k = 0; k < index; k++ )
				caret += parts[k].getLength();
		}
		catch ( Exception e )
		{
		}
		return caret;
	}

	private void notifyHost()
	{
		// Constraints of mode 1 parts are never passed to the host.
		if ( parts[index].mode != 1 )
			host.buildAllowedChars( parts[index].constraints );
	}

	public final boolean isComplete()
	{
		final int count = parts.length;
		for ( int i = 0; i < count; i++ )
			if ( parts[i].isFilled() == false ) return false;
		return true;
	}

	/**
	 * After this, any further call on this object fails, since parts is null.
	 */
	public final void clear()
	{
		for ( int i = 0; i < parts.length; i++ )
			parts[i] = null;
		parts = null;
	}

}
