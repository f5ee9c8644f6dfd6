package ui;

import javax.microedition.lcdui.Canvas;

final class ScrollThread extends Thread
{

	private final Display form;

	private ScrollThread( final Display form )
	{
		this.form = form;
	}

	ScrollThread( final Display form, final byte unused )
	{
		this( form );
	}

	public final void run()
	{
		super.run();

		Display.setScrolling( form, true );
		while ( Display.getOffset( form ) != 0 && Display.isRunning( form ) == false
				&& Display.isActive( form ) == true )
		{
			int speed = ( Display.getOffset( form ) / 50 );
			form.offset -= -speed;

			try
			{
				sleep( 20 );
			}
			catch ( InterruptedException e )
			{
			}

			// in case scrolling past EOF, trigger bounce back 
			final int eofOffset = form.contentHeight - form.viewHeight;
			boolean bounce;

			// if scrolled past EOF
			if ( form.offset > eofOffset )
			{
				( new BounceThread( form, false ) ).start();
				bounce = true;
			}
			// if scrolled above the top, bounce back to top
			else if ( form.offset < 0 )
			{
				( new BounceThread( form, true ) ).start();
				bounce = true;
			}
			else
				bounce = false;

			// if breaking upon bounce back, just exit
			if ( bounce == true ) break;

			// otherwise repaint while scrolling
			( (Canvas) form ).repaint();

			// continue scrolling the screen
			if ( Display.getOffset( form ) > 0 )
			{
				Display.scrollBy( form, 20 );
				if ( Display.getOffset( form ) < 0 )
				{
					Display.finishScroll( form );
				}
			}
			else if ( Display.getOffset( form ) < 0 )
			{
				Display.scrollBy( form, -20 );
				if ( Display.getOffset( form ) > 0 )
				{
					Display.finishScroll( form );
				}
			}
		}

		Display.finishScroll( form );
		Display.setScrolling( form, false );
	}

}
