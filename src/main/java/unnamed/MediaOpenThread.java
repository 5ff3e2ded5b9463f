package unnamed;

/**
 * A simple thread class that opens a media in the background.
 */
final class MediaOpenThread
	extends Thread
{
	/** the name of the media to open */
	private final String mediaName;
	/** the manager that will receive the Player */
	private final PlayerGadget manager;

	/**
	 * Creates a new MediaOpenThread associated with the specified objects.
	 */
	MediaOpenThread(PlayerGadget manager, String mediaName)
	{
		this.manager = manager;
		this.mediaName = mediaName;
	}

	/**
	 * Opens the media in the widget.
	 */
	public final void run()
	{
		try
		{
			// The media is opened off the caller's thread. A failure is only logged, and nothing
			// here notifies the manager.
			PlayerGadget.getMedia(this.manager).openMedia(this.mediaName, this.manager);
		}
		catch (Exception cause)
		{
			Log.error("Cannot open media " + this.mediaName, cause);
		}
	}
}
