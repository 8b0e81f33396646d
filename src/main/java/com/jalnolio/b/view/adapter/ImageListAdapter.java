/*
 * Shows a list of remote image URLs, one ImageView per row, each scaled to the full screen width
 * with its aspect ratio kept. getView starts an asynchronous load through ImageLoader2, and the
 * finish callback hands the drawable to setImage, which posts the actual view update through a
 * Handler. Tapping an image opens ImageActivity with its position and the whole URL list.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnolio.b.R;
import com.jalnolio.b.view.activity.ImageActivity;
import com.jalnolio.common.view.NiftyListAdapter;
import com.sunny.ImageLoader2;
import com.sunny.cache.BaseLoadListener;
import com.sunny.cache.CacheWorker;

public class ImageListAdapter extends NiftyListAdapter<String> {

    private int screenWidth;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, so
     * setImage's updates run on that thread.
     */
    private Handler handler = new Handler();

    public ImageListAdapter(Activity context) {
        super(context);
        // Cached once because every image is laid out at the display's full pixel width.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_image, null);

            holder = new ViewHolder();
            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = getList().get(position);
        // Position is final and captured, so each bind reassigns the listener for the row's
        // current index.
        holder.ivImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageActivity.showActivity(getContext(), position, getList());
            }
        });

        // The finish callback may arrive off the UI thread, so the drawable goes through setImage
        // rather than being set directly.
        ImageLoader2.loadRemote(url, holder.ivImage, new BaseLoadListener() {

            @Override
            public void onFinish(ImageView view, BitmapDrawable drawable, CacheWorker.Builder cacheParams, int status) {
                setImage(view, drawable);
            }
        });

        return convertView;
    }

    private void setImage(final ImageView view, final BitmapDrawable drawable) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                int imgWidth = drawable.getMinimumWidth();
                int imgHeight = drawable.getMinimumHeight();
                // Multiplying before dividing keeps integer precision: a 500x250 image on a
                // 1080-pixel screen gets height 1080*250/500 = 540.
                int newHeight = screenWidth * imgHeight / imgWidth;
                view.setImageDrawable(drawable);
                view.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, newHeight));
            }
        });
    }

    static class ViewHolder {
        ImageView ivImage;
    }
}
