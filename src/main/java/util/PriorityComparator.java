package util;

/**
 * Puts two items in order for {@link AppUtils#sort(java.util.Vector, PriorityComparator)}.
 */
public interface PriorityComparator
{
	/**
	 * @return a negative number, zero or a positive number as the first item comes before, with
	 *         or after the second one
	 */
	int compare( Object first, Object second );
}
