package ui;

public interface ComponentListener
{

	/**
	 * 
	 * @param source
	 * @param eventID
	 */
	public void onComponentEvent( final Component source, final short eventID );

}
