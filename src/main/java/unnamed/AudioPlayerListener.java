package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A player listener which updates a player wrapper to ensure it remains in sync.
 */

final class AudioPlayerListener implements PlayerListener {

  /**
   * The player wrapper.
   */
  private final MediaHandle owner;

  /**
   * Creates a new listener linked to a wrapper.
   *
   * @param owner the player wrapper to synchronize with this listener
   */

  AudioPlayerListener(MediaHandle owner) {
    this.owner = owner;
  }

  public final void playerUpdate(Player player, String event, Object data) {

    // Skip events from players different from our current one
    
    if (player != MediaHandle.getPlayer(owner)) return;

    // Events from players other than the current one have already returned above.
    if (event.equals("endOfMedia")) {

      // The player has reached the end of the stream

      long time = ((Long) data).longValue() / 1000;

      // The endOfMedia data is the media time in microseconds, divided here to milliseconds. For
      // example, 5000000 gives 5000, added to the media start time.
      MediaHandle.setStopTime(owner, MediaHandle.getMediaStartTime(owner) + time);
    }

    // The wrapper is closed only when the error left the player CLOSED; other errors are ignored.
    if (event.equals("error")) {

      // An error has occured

      if (player.getState() == Player.CLOSED) {

        // The player has been closed

        owner.close();
      }
    }
  }
}
