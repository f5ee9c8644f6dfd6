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
		while ( ChoiceList.getOffset( form ) != 0 && ChoiceList.isRunning( form ) == false
				&& ChoiceList.isActive( form ) == true )
		{
			int speed = ( ChoiceList.getOffset( form ) / 50 );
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
			if ( ChoiceList.getOffset( form ) > 0 )
			{
				ChoiceList.scrollBy( form, 20 );
				if ( ChoiceList.getOffset( form ) < 0 )
				{
					ChoiceList.finishScroll( form );
				}
			}
			else if ( ChoiceList.getOffset( form ) < 0 )
			{
				ChoiceList.scrollBy( form, -20 );
				if ( ChoiceList.getOffset( form ) > 0 )
				{
					ChoiceList.finishScroll( form );
				}
			}
		}

		ChoiceList.finishScroll( form );
		ChoiceList.setScrolling( form, false );
	}

}
