package unnamed;

/**
 * A simple thread class that opens a media in the background.
 */
final class MediaOpenThread
	extends Thread
{
	/** the name of the media to open */
	private final String mediaName;
	/** the player gadget that will receive the Player */
	private final PlayerGadget gadget;

	/**
	 * Creates a new MediaOpenThread associated with the specified objects.
	 */
	MediaOpenThread(PlayerGadget gadget, String mediaName)
	{
		this.gadget = gadget;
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
			// here notifies the gadget.
			PlayerGadget.getMedia(this.gadget).openMedia(this.mediaName, this.gadget);
		}
		catch (Exception cause)
		{
			Log.error("Cannot open media " + this.mediaName, cause);
		}
	}
}
