/*
 * Loads images from file paths into ImageViews, keeping decoded bitmaps in a byte-sized in-memory
 * LRU cache and also writing each newly cached bitmap to a folder on external storage.
 * setImageView shows a cached bitmap at once, or starts a BitmapWorkerTask that decodes the file
 * off the UI thread, stores it and sets it on the view if the view is still alive. Keys are
 * normalised by getFileName on both store and lookup, so callers pass raw paths.
 */
package it.madein.beaconattitude.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class BitmapCacheManager {
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * These bounds are handed to the decoder; because they are static and not final, a change
     * affects every later decode in all instances.
     */
    public static int HEIGHT_MAX = 500;
    public static int WIDTH_MAX = 500;

    public BitmapCacheManager(Context context) {
        // Use 1/8th of the available memory for this memory cache.
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, so a 64 MB memory class gives 1024*1024*64/8 = 8388608
        // bytes of cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getByteCount();
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            // The lookup runs on the raw key, since getBitmapFromMemCache encodes it itself. Only
            // a miss reaches the put and the file write, so a bitmap that is already cached is not
            // written again.
            if (getBitmapFromMemCache(key) == null) {
                key = getFileName(key);
                mMemoryCache.put(key, bitmap);
                String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/beaconattitude/cache/";
                ResourceUtil.saveBitmapToSdcard(bitmap, fullPath, key);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key != null && !key.isEmpty()) {
            key = getFileName(key);
            return mMemoryCache.get(key);
        } else {
            return null;
        }
    }

    private String getFileName(String key) {
        String ret = "";
        try {
            // The scheme is left out; the rest is encoded, so each path keeps a name of its own.
            int scheme = key.indexOf("://");
            ret = URLEncoder.encode(scheme < 0 ? key : key.substring(scheme + 3), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setImageView(ImageView iv, String file) {
        // file must not be null; an empty path clears the view instead of loading anything.
        if (file.isEmpty()) {
            iv.setImageBitmap(null);
        } else {
            Bitmap b = getBitmapFromMemCache(file);
            if (b == null) {
                // Each miss starts its own task, so two calls for one path before the first
                // finishes decode it twice.
                BitmapWorkerTask task = new BitmapWorkerTask(iv);
                task.execute(file);
            } else {
                iv.setImageBitmap(b);
            }
        }
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap tmpBmp = ResourceUtil.decodeSampledBitmapFromFile(params[0], WIDTH_MAX, HEIGHT_MAX);
            // A null bitmap from a failed decode is ignored by addBitmapToMemoryCache, so failures
            // are not cached and are tried again on the next call.
            addBitmapToMemoryCache(params[0], tmpBmp);
            return tmpBmp;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    public void clearCache() {
        // Only the memory cache is emptied; files written to external storage stay.
        mMemoryCache.evictAll();
    }
}
