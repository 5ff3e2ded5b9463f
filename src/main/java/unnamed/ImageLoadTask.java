/*
 * Looks the owner's image up through ImageLoader, passing the broken-image placeholder and the
 * owner's cacheability, then queues an ImageApplyTask carrying the result and uploads stats.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable {
    final String resourceName;
    final int variant;
    final ImageComponent owner;

    ImageLoadTask(ImageComponent owner, String resourceName, int variant) {
        this.owner = owner;
        this.resourceName = resourceName;
        this.variant = variant;
    }

    public final void run() {
        Image image = ImageLoader.getCachedImage(this.resourceName, ImageComponent.getBrokenImage(), this.owner.isCacheable());
        TaskQueue.submit(new ImageApplyTask(this, image));
        StatsLogger.upload();
    }
}
