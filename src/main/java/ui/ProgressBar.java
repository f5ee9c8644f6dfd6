/*
 * Draws a horizontal bar split into equal divisions, one per ProgressSegment. Divisions before the
 * current one count as full, and the current segment's value over its max fills part of its own
 * division. setValue and setMax act on the current segment, and nextSegment fills it and moves on.
 * currentIndex wraps to zero once it passes the last segment. Two or more gradient colors paint
 * bands clipped to the filled width; otherwise the fill is solid foreground.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component
{
	
	public boolean showBorder;
	private int filledWidth;
	private int currentIndex;
	private ProgressSegment[] segments;
	private int[] gradientColors; 
	
	private int barHeight;
	public static final int[] segmentColors = new int[]
	{
		0xff0000, 0xffff00, 0x00ff00
	};
	
	public ProgressBar( final int maxValue )
	{
		this( new ProgressSegment[] { new ProgressSegment( maxValue ) } );
	}
	
	private ProgressBar( final ProgressSegment[] segments )
	{
		showBorder = true;
		barHeight = 8; 
		selectable = false;
		focused = false;
		this.segments = segments;
		currentIndex = 0;
		initSegments();
	}
	
	public ProgressBar()
	{
		this(100);
	}

	private void initSegments()
	{
		for ( int i = 0; i < segments.length; i++ )
		{
			if ( segments[i] == null )
				segments[i] = new ProgressSegment( 100 );
		}
	}

	public final void setSegmentCount( final int count )
	{
		currentIndex = 0;
		// The new array starts all null, and initSegments fills it with segments of max 100, so
		// earlier values are dropped.
		segments = new ProgressSegment[count];
		filledWidth = 0;
		initSegments();
	}

	protected final int computeHeight( int availWidth )
	{
		return barHeight;
	}
	
	protected final void paintContent( final Graphics g )
	{
		if ( showBorder )
		{
			g.setColor( foreground );
			g.drawRect( 0, 0, cachedWidth - 1, cachedHeight - 1 );
		}
		final int nextX = cachedWidth - 3;
		
		// nextSegment can leave the index equal to the length, and here it wraps back to the first
		// segment.
		if ( currentIndex >= segments.length )
			currentIndex = 0;
		// Example: cachedWidth 103 gives nextX 100, and 4 segments give 25 each; at index 2 with
		// value 50 of max 100, the fill is 50*25/100 = 12 plus 2*25 = 50, so 62. Multiplying
		// before dividing keeps the integer precision.
		final int divisionWidth = nextX / segments.length;

		final ProgressSegment segment = segments[currentIndex];
		filledWidth = ( segment.value * divisionWidth / segment.max );
		filledWidth += currentIndex * divisionWidth;
		
		if ( gradientColors != null && gradientColors.length > 1 )
		{
			// paint one gradient band per pair of neighbouring colors
			final int bandWidth = cachedWidth / ( gradientColors.length - 1 );
			g.setClip( 1, 1, filledWidth + 1, cachedHeight - 2 );
			for ( int i = 0; i < gradientColors.length - 1; i++ )
			{
				final int startColor = gradientColors[i];
				final int endColor = gradientColors[i + 1];
				ChoiceList.fillGradient( false, g, i * cachedWidth
						/ ( gradientColors.length - 1 ) + 1, 1, bandWidth + 1,
						cachedHeight - 2, endColor, startColor );
			}
		}
		else
		{
			g.setColor( foreground );
			g.fillRect( 1, 1, filledWidth + 1, cachedHeight - 2 );
		}
	}

	public final void setGradientColors( int[] colors )
	{
		gradientColors = colors;
	}

	public final void setValue( final int value )
	{
		if ( segments.length <= currentIndex )
			currentIndex = 0;
		final ProgressSegment segment = segments[currentIndex];
		
		if ( segment.value != value )
		{
			int newValue = value;
			// Only the upper bound is enforced: values above max are stored as max.
			if ( value > segment.max ) newValue = segment.max;
			
			dirty = true;
			if ( owner != null ) owner.repaintNeeded = true;
			segment.value = newValue;
			notifyListeners( (short) 1 );
			repaint();
		}
	}
	
	public final void setMax( final int max )
	{
		if ( segments.length <= currentIndex )
			currentIndex = 0;
		final ProgressSegment segment = segments[currentIndex];

		if ( segment.max != max )
		{
			dirty = true;
			segment.max = max;
		}
	}

	public final void nextSegment()
	{
		if ( segments.length <= currentIndex )
			currentIndex = 0;
		final ProgressSegment segment = segments[currentIndex];

		if ( segment.value != segment.max )
			segment.value = segment.max;
		// The index may now equal segments.length; the next setValue, setMax or paint wraps it to
		// 0.
		currentIndex++;
		
		dirty = true;
	}

}
