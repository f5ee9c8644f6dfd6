package ui;

final class ScrollThread extends Thread
{

	private final ChoiceList form;

	private ScrollThread( final ChoiceList form )
	{
		this.form = form;
	}

	ScrollThread( final ChoiceList form, final byte unused )
	{
		this( form );
	}

	public final void run()
	{
		super.run();

		ChoiceList.setScrolling( form, true );
		// Stops when velocity reaches zero, a bounce is running, or the scrolling flag is cleared
		// elsewhere.
		while ( ChoiceList.getVelocity( form ) != 0 && ChoiceList.isBouncing( form ) == false
				&& ChoiceList.isScrolling( form ) == true )
		{
			// Per 20ms frame the offset grows by velocity/50, e.g. 1000 moves 20px; negative
			// velocity scrolls up.
			int speed = ( ChoiceList.getVelocity( form ) / 50 );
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
			form.repaint();

			// continue scrolling the screen
			if ( ChoiceList.getVelocity( form ) > 0 )
			{
				// Friction pulls velocity toward zero; crossing zero ends the scroll.
				ChoiceList.slowDown( form, 20 );
				if ( ChoiceList.getVelocity( form ) < 0 )
				{
					ChoiceList.finishScroll( form );
				}
			}
			else if ( ChoiceList.getVelocity( form ) < 0 )
			{
				ChoiceList.slowDown( form, -20 );
				if ( ChoiceList.getVelocity( form ) > 0 )
				{
					ChoiceList.finishScroll( form );
				}
			}
		}

		// Runs on every exit, including after handing over to a bounce.
		ChoiceList.finishScroll( form );
		ChoiceList.setScrolling( form, false );
	}

}
