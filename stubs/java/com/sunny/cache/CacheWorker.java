// Stand-in for the sunny image cache's CacheWorker: only its Builder, the parameters of one image load.
package com.sunny.cache;

public class CacheWorker {

    public static class Builder {
        public final int width;
        public final int height;
        public int loadingImage;

        /** The size to decode for; 0 (a view not laid out yet) means the screen size. */
        public Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Shown while the picture loads. */
        public Builder setLoadingImage(int resId) {
            loadingImage = resId;
            return this;
        }
    }
}
