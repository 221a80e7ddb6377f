package com.meizu.cloud.pushsdk.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder of one Volley request queue and image loader.
 */
public class VolleyManager {
    private static VolleyManager sInstance = null;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleyManager(Context context) {
        // The application context keeps the queue from holding on to an Activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries here, so at most 10 bitmaps are kept whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(10);            //此处缓存的容量定义为10
            public void putBitmap(String key, Bitmap value) {
                cache.put(key, value);
            }
            public Bitmap getBitmap(String key) {
                return cache.get(key);
            }
        });
    }

    public static VolleyManager getInstance(Context context){
        // The check is not synchronized; two threads entering at once can each build an instance
        // and queue. Later calls ignore their context argument.
        if(sInstance == null) {
            sInstance = new VolleyManager(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
