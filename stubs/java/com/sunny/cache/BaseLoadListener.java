// Stand-in for the sunny image cache's BaseLoadListener: told on the main thread how a load ended.
package com.sunny.cache;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class BaseLoadListener {

    /** Shows the picture. status: 0 read from the source, 1 from the disk cache, 2 from memory. */
    public void onFinish(ImageView imageView, BitmapDrawable drawable, CacheWorker.Builder cacheParams, int status) {
        imageView.setImageDrawable(drawable);
    }

    /** The loading image, if any, stays. */
    public void onError() {
    }
}
