package util;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pull reader over one XML document (a server response). The parsing is done by kXML2 when the
 * reader is made; the events are then walked with {@link #next()}.
 * <p>
 * Event types are the XmlPull numbers: 0 start of document (before the first next()), 1 end of
 * document, 2 start tag, 3 end tag, 4 text. {@link #getText()} called on a start tag gives the
 * element's text without moving on; {@link #next()} at the end of the document stays there.
 */
public final class XmlReader
{

	public static final int START_DOCUMENT = 0;
	public static final int END_DOCUMENT = 1;
	public static final int START_TAG = 2;
	public static final int END_TAG = 3;
	public static final int TEXT = 4;

	/** event types, one per event */
	private final Vector types = new Vector();
	/** tag names (start and end tags), texts (text events) */
	private final Vector values = new Vector();
	/** for start tags: String[] of attribute names and values, name at 2i, value at 2i+1 */
	private final Vector attributes = new Vector();
	/** for start tags: the element's text (the text before its first child or its end) */
	private final Vector texts = new Vector();

	private int position = -1;

	public XmlReader( final Reader reader ) throws IOException
	{
		final KXmlParser parser = new KXmlParser();
		try
		{
			parser.setInput( reader );
			int type = parser.next();
			while ( type != XmlPullParser.END_DOCUMENT )
			{
				if ( type == XmlPullParser.START_TAG )
				{
					final int count = parser.getAttributeCount();
					final String[] pairs = new String[count * 2];
					for ( int i = 0; i < count; i++ )
					{
						pairs[2 * i] = parser.getAttributeName( i );
						pairs[2 * i + 1] = parser.getAttributeValue( i );
					}
					addEvent( START_TAG, parser.getName(), pairs );
				}
				else if ( type == XmlPullParser.END_TAG )
				{
					addEvent( END_TAG, parser.getName(), null );
				}
				else if ( type == XmlPullParser.TEXT )
				{
					addEvent( TEXT, parser.getText(), null );
				}
				type = parser.next();
			}
		}
		catch ( XmlPullParserException e )
		{
			throw new IOException( e.getMessage() );
		}
		addEvent( END_DOCUMENT, null, null );

		// the text of each start tag: the text event that follows it, else ""
		for ( int i = 0; i < types.size(); i++ )
		{
			String text = null;
			if ( type( i ) == START_TAG )
			{
				text = "";
				if ( type( i + 1 ) == TEXT )
				{
					text = (String) values.elementAt( i + 1 );
				}
			}
			texts.setElementAt( text, i );
		}
	}

	private void addEvent( final int type, final String value, final String[] pairs )
	{
		types.addElement( new Integer( type ) );
		values.addElement( value );
		attributes.addElement( pairs );
		texts.addElement( null );
	}

	private int type( final int index )
	{
		if ( index < 0 )
		{
			return START_DOCUMENT;
		}
		if ( index >= types.size() )
		{
			return END_DOCUMENT;
		}
		return ( (Integer) types.elementAt( index ) ).intValue();
	}

	/**
	 * Moves to the next event; at the end of the document it stays there.
	 *
	 * @return the new event type
	 */
	public final int next()
	{
		if ( position < types.size() - 1 )
		{
			position++;
		}
		return getEventType();
	}

	public final int getEventType()
	{
		return type( position );
	}

	/** @return the tag name on a start or end tag, else null */
	public final String getName()
	{
		final int type = getEventType();
		if ( type == START_TAG || type == END_TAG )
		{
			return (String) values.elementAt( position );
		}
		return null;
	}

	/**
	 * @return on a start tag the element's text (the reader does not move), on a text event the
	 *         text, else ""
	 */
	public final String getText()
	{
		final int type = getEventType();
		if ( type == START_TAG )
		{
			return (String) texts.elementAt( position );
		}
		if ( type == TEXT )
		{
			return (String) values.elementAt( position );
		}
		return "";
	}

	/**
	 * On a start tag (or the text in it): gives the element's text and moves to the element's end
	 * tag.
	 */
	public final String nextText()
	{
		if ( getEventType() == TEXT )
		{
			final String text = getText();
			if ( type( position + 1 ) == END_TAG )
			{
				next();
			}
			return text;
		}
		if ( getEventType() != START_TAG )
		{
			return getText();
		}
		final String text = getText();
		int depth = 0;
		while ( getEventType() != END_DOCUMENT )
		{
			final int type = next();
			if ( type == START_TAG )
			{
				depth++;
			}
			else if ( type == END_TAG )
			{
				if ( depth == 0 )
				{
					break;
				}
				depth--;
			}
		}
		return text;
	}

	private String[] pairs()
	{
		if ( getEventType() != START_TAG )
		{
			return null;
		}
		return (String[]) attributes.elementAt( position );
	}

	/** @return the value of the named attribute of the current start tag, or null */
	public final String getAttribute( final String name )
	{
		final String[] pairs = pairs();
		if ( pairs != null )
		{
			for ( int i = 0; i < pairs.length; i += 2 )
			{
				if ( pairs[i].equals( name ) )
				{
					return pairs[i + 1];
				}
			}
		}
		return null;
	}

	/** @return the number of attributes of the current start tag (-1 on other events) */
	public final int getAttributeCount()
	{
		final String[] pairs = pairs();
		if ( pairs == null )
		{
			return -1;
		}
		return pairs.length / 2;
	}

	public final String getAttributeName( final int index )
	{
		return pairs()[2 * index];
	}

	public final String getAttributeValue( final int index )
	{
		return pairs()[2 * index + 1];
	}
}
