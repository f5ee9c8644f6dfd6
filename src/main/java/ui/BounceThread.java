/*
 * Runs on its own thread to pull a ChoiceList's scroll offset back into range after it overshoots.
 * It moves toward zero when bounceToTop is set, and otherwise toward contentHeight minus
 * viewHeight. Each frame clamps at the target, sleeps briefly and repaints. The shared bouncing
 * flag keeps a second bounce from starting and lets other code stop this one by clearing it.
 */
package ui;

import util.AppUtils;

final class BounceThread extends Thread
{

	private final ChoiceList form;
	private int step;
	private boolean bounceToTop;

	public BounceThread( final ChoiceList form, final boolean bounceToTop )
	{
		this.form = form;
		step = 1;
		this.bounceToTop = bounceToTop;
	}

	public final void run()
	{
		super.run();

		// Read once, so a content height change during the bounce does not move the target.
		final int eofOffset = form.contentHeight - form.viewHeight;

		try
		{
			// This early return leaves the try, so it also skips the reset at the end and the
			// bounce already running keeps its flag.
			if ( ChoiceList.isBouncing( form ) ) return;

			ChoiceList.setBouncing( form, true );
			if ( bounceToTop )
			{
				while ( form.offset < 0 && ChoiceList.isBouncing( form ) )
				{
					// divide acceleration by 16 to get the offset step
					form.offset += AppUtils.computeSpeed( step ) / 16;
					if ( form.offset > 0 )
					{
						form.offset = 0;
					}

					animateFrame();
				}
			}
			else
			{
				while ( form.offset > eofOffset && ChoiceList.isBouncing( form ) )
				{
					// divide acceleration by 16 to get the offset step
					form.offset -= AppUtils.computeSpeed( step ) / 16;
					if ( form.offset < eofOffset )
						form.offset = eofOffset;

					animateFrame();
				}
			}
		}
		catch ( InterruptedException ie )
		{
		}

		ChoiceList.setBouncing( form, false );
	}

	private void animateFrame() throws InterruptedException
	{
		// sleep the specified amount of time
		sleep( 2 );
		step++;

		// repaint the form
		form.repaint();
	}

}
