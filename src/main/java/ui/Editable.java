/*
 * Caret-based text editing contract, implemented by CompositeInput over a chain of editable parts.
 */
package ui;

public interface Editable
{

	boolean movePrevious();

	boolean moveNext();

	boolean deletePrevious();

	boolean insertChar( char c, boolean allowModifyNewOnly );

	char[] getChars();

	String getText();

	int getLength();

	void setText( String text );

	int getCaret();

	void clear();

}
