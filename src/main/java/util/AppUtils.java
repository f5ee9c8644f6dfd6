package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Static helpers used all over the application: text, sorting, streams, device properties and the
 * small pieces of crypto the account store needs.
 */
public final class AppUtils
{

	/** Month names, January first (the month picker shows them). */
	public static final String[] monthNames = { "Январь", "Февраль", "Март", "Апрель", "Май",
			"Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };

	private static final String ENCODING = "UTF-8";

	/** System properties that carry the IMEI on various handsets, in the order they are tried. */
	private static final String[] IMEI_PROPERTIES = { "phone.imei", "com.nokia.imei",
			"com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.imei",
			"com.motorola.IMEI", "IMEI", "imei" };

	/** System properties that carry the cell id on various handsets, in the order they are tried. */
	private static final String[] CELL_ID_PROPERTIES = { "com.nokia.mid.cellid", "Cell-ID",
			"CellID", "com.sonyericsson.net.cellid", "com.samsung.cellid", "phone.cid", "cid" };

	private AppUtils()
	{
	}

	// ------------------------------------------------------------------ text

	/** @return the text with the XML special characters written as entities ("" for null) */
	public static String escape( final String text )
	{
		if ( text == null )
		{
			return "";
		}
		final StringBuffer sb = new StringBuffer( text.length() + 16 );
		for ( int i = 0; i < text.length(); i++ )
		{
			final char c = text.charAt( i );
			switch ( c )
			{
				case '&':
					sb.append( "&amp;" );
					break;
				case '<':
					sb.append( "&lt;" );
					break;
				case '>':
					sb.append( "&gt;" );
					break;
				case '"':
					sb.append( "&quot;" );
					break;
				case '\'':
					sb.append( "&apos;" );
					break;
				default:
					sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * A caption for a field: the text trimmed, with a colon at its end ("" for null or empty
	 * text).
	 */
	public static String caption( final String text )
	{
		if ( text == null )
		{
			return "";
		}
		final String trimmed = text.trim();
		if ( trimmed.length() == 0 || trimmed.endsWith( ":" ) )
		{
			return trimmed;
		}
		return trimmed + ":";
	}

	/** @return the character in upper case (Latin and Cyrillic letters) */
	public static char toUpper( final char c )
	{
		if ( c >= 'а' && c <= 'я' )
		{
			return (char) ( c - 'а' + 'А' );
		}
		if ( c == 'ё' )
		{
			return 'Ё';
		}
		return Character.toUpperCase( c );
	}

	/** @return the character in lower case (Latin and Cyrillic letters) */
	private static char toLower( final char c )
	{
		if ( c >= 'А' && c <= 'Я' )
		{
			return (char) ( c - 'А' + 'а' );
		}
		if ( c == 'Ё' )
		{
			return 'ё';
		}
		return Character.toLowerCase( c );
	}

	/**
	 * The form of a text that searches compare: trimmed, in lower case, with "ё" read as "е" (""
	 * for null).
	 */
	public static String normalize( final String text )
	{
		if ( text == null )
		{
			return "";
		}
		final String trimmed = text.trim();
		final StringBuffer sb = new StringBuffer( trimmed.length() );
		for ( int i = 0; i < trimmed.length(); i++ )
		{
			char c = toLower( trimmed.charAt( i ) );
			if ( c == 'ё' )
			{
				c = 'е';
			}
			sb.append( c );
		}
		return sb.toString();
	}

	/** @return the number with at least two digits ("07") */
	public static String twoDigits( final int n )
	{
		if ( n >= 0 && n < 10 )
		{
			return "0" + n;
		}
		return String.valueOf( n );
	}

	/**
	 * The strength of a password from 0 (empty) to 100: up to 48 for its length (6 a character,
	 * counted to 8) and 13 for each kind of character in it (lower case, upper case, digits,
	 * others).
	 */
	public static int calcStrength( final String password )
	{
		if ( password == null || password.length() == 0 )
		{
			return 0;
		}
		boolean lower = false, upper = false, digit = false, other = false;
		for ( int i = 0; i < password.length(); i++ )
		{
			final char c = password.charAt( i );
			if ( Character.isDigit( c ) )
			{
				digit = true;
			}
			else if ( toLower( c ) != c )
			{
				upper = true;
			}
			else if ( toUpper( c ) != c )
			{
				lower = true;
			}
			else
			{
				other = true;
			}
		}
		int strength = Math.min( password.length(), 8 ) * 6;
		if ( lower ) strength += 13;
		if ( upper ) strength += 13;
		if ( digit ) strength += 13;
		if ( other ) strength += 13;
		return Math.min( strength, 100 );
	}

	/**
	 * The speed of a bounce animation at the given step, in 1/16 pixel a frame: it grows by half
	 * a pixel each step.
	 */
	public static int computeSpeed( final int step )
	{
		return step * 8;
	}

	// ------------------------------------------------------------------ sorting

	/** Sorts the vector in place in the order of its items' {@link Parsable#compareTo(Object)}. */
	public static void sort( final Vector items )
	{
		for ( int i = 1; i < items.size(); i++ )
		{
			final Object item = items.elementAt( i );
			int j = i - 1;
			while ( j >= 0 && ( (Parsable) items.elementAt( j ) ).compareTo( item ) > 0 )
			{
				items.setElementAt( items.elementAt( j ), j + 1 );
				j--;
			}
			items.setElementAt( item, j + 1 );
		}
	}

	/** Sorts the vector in place in the order the comparator gives (a stable sort). */
	public static void sort( final Vector items, final PriorityComparator comparator )
	{
		for ( int i = 1; i < items.size(); i++ )
		{
			final Object item = items.elementAt( i );
			int j = i - 1;
			while ( j >= 0 && comparator.compare( items.elementAt( j ), item ) > 0 )
			{
				items.setElementAt( items.elementAt( j ), j + 1 );
				j--;
			}
			items.setElementAt( item, j + 1 );
		}
	}

	// ------------------------------------------------------------------ streams

	/** Closes the stream, if any, ignoring errors. */
	public static void close( final InputStream stream )
	{
		if ( stream != null )
		{
			try
			{
				stream.close();
			}
			catch ( IOException ignore )
			{
			}
		}
	}

	/** Closes the stream, if any, ignoring errors. */
	public static void close( final OutputStream stream )
	{
		if ( stream != null )
		{
			try
			{
				stream.close();
			}
			catch ( IOException ignore )
			{
			}
		}
	}

	/** Closes the connection, if any, ignoring errors. */
	public static void close( final Connection connection )
	{
		if ( connection != null )
		{
			try
			{
				connection.close();
			}
			catch ( IOException ignore )
			{
			}
		}
	}

	/** @return the character encoding of requests, responses and stored text */
	public static String getEncoding()
	{
		return ENCODING;
	}

	// ------------------------------------------------------------------ device

	private static String firstProperty( final String[] names )
	{
		for ( int i = 0; i < names.length; i++ )
		{
			try
			{
				final String value = System.getProperty( names[i] );
				if ( value != null && value.length() > 0 )
				{
					return value;
				}
			}
			catch ( Exception ignore )
			{
				// a handset may refuse to read a property
			}
		}
		return null;
	}

	/** @return the handset's IMEI, or null where the handset does not tell it */
	public static String getImei()
	{
		return firstProperty( IMEI_PROPERTIES );
	}

	/** @return the id of the current radio cell, or null where the handset does not tell it */
	public static String getCellId()
	{
		return firstProperty( CELL_ID_PROPERTIES );
	}

	// ------------------------------------------------------------------ crypto

	/** @return the 16-byte MD5 digest of the data */
	public static byte[] hash( final byte[] data )
	{
		final MD5Digest digest = new MD5Digest();
		digest.update( data, 0, data.length );
		final byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal( out, 0 );
		return out;
	}

	/** @return the key that scrambles a stored password: the hex digest of the phone number */
	public static String deriveKey( final String phone )
	{
		byte[] bytes;
		try
		{
			bytes = phone.getBytes( ENCODING );
		}
		catch ( UnsupportedEncodingException e )
		{
			bytes = phone.getBytes();
		}
		final byte[] digest = hash( bytes );
		final StringBuffer sb = new StringBuffer( digest.length * 2 );
		for ( int i = 0; i < digest.length; i++ )
		{
			sb.append( Integer.toHexString( ( digest[i] >> 4 ) & 0x0f ) );
			sb.append( Integer.toHexString( digest[i] & 0x0f ) );
		}
		return sb.toString();
	}

	/**
	 * XORs each character of the text with the key's characters, in turn; done twice with the
	 * same key it gives the text back.
	 */
	public static String scramble( final String text, final String key )
	{
		if ( text == null || key == null || key.length() == 0 )
		{
			return text;
		}
		final StringBuffer sb = new StringBuffer( text.length() );
		for ( int i = 0; i < text.length(); i++ )
		{
			sb.append( (char) ( text.charAt( i ) ^ key.charAt( i % key.length() ) ) );
		}
		return sb.toString();
	}
}
