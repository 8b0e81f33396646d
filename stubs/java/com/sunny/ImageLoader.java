// Stand-in for the sunny image library's ImageLoader: a chained front to ImageLoader2.loadRemote.
package com.sunny;

import android.widget.ImageView;

import com.sunny.cache.CacheWorker;

public class ImageLoader {

    private final String url;
    private int loadingImage;

    private ImageLoader(String url) {
        this.url = url;
    }

    public static ImageLoader load(String url) {
        return new ImageLoader(url);
    }

    public ImageLoader loading(int resId) {
        loadingImage = resId;
        return this;
    }

    public void in(ImageView view) {
        ImageLoader2.loadRemote(url, view, new CacheWorker.Builder(view.getWidth(), view.getHeight()).setLoadingImage(loadingImage));
    }
}
