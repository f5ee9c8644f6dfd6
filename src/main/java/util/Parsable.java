package util;

/**
 * An item that can be put in order by {@link AppUtils#sort(java.util.Vector)}.
 */
public interface Parsable
{
	/**
	 * @return a negative number, zero or a positive number as this item comes before, with or
	 *         after the other one
	 */
	int compareTo( Object other );
}
