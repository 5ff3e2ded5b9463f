package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Applies a loaded image to its component.
 *
 */
final class ImageApplyTask implements RunnableTask {
  /**
   * Requesting instance.
   */
  private final ImageLoadTask context;

  /**
   * Loaded image.
   */
  private final Image image;

  /**
   * Creates a new load task.
   * 
   * @param context requesting instance
   * @param image loaded image
   */
  ImageApplyTask(ImageLoadTask context, Image image) {
    this.context = context;
    this.image = image;
  }

  /**
   * setThreadLock is reentrant, so this may run on a thread that already holds the lock.
   */
  public final void run() {
    try {
      // hold the lock for the duration of the update
      App.setThreadLock(true);
      // The source name is set before the image, and the frame count after the scaled image.
      ImageComponent.setSourceOf(context.owner, context.resourceName);
      // The scaled image is stored, not the one passed in.
      ImageComponent.setImageOf(context.owner, ImageComponent.setScaledImageOf(context.owner, image));
      // variant is stored as the frame count.
      ImageComponent.setFrameCountOf(context.owner, context.variant);
      // apply changes
      context.owner.invalidate();
    } finally {
      // The lock is released even when the update throws.
      App.setThreadLock(false);
    }
  }
}
