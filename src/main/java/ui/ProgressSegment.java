/*
 * Holds a maximum, set at construction, and a current value.
 */
package ui;

final class ProgressSegment
{
	
	public int max;
	/**
	 * Starts at zero; nothing here keeps it within max.
	 */
	public int value;

	public ProgressSegment( final int max )
	{
		this.max = max;
	}

}
