/*
 * Loads images from URLs into ImageViews. A hit in the memory cache is shown at once on the
 * calling thread. Otherwise a pool of three threads, shared by all instances, downloads and
 * decodes the image, caches it by URL and posts the display to the main thread through this
 * instance's Handler. The cache is static, and its entries are never removed during the process.
 */
package obraro.com.obraro.Obraro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image on a worker thread and shows it in an ImageView, keeping the images already
 * loaded in memory. A view passed as third argument is made visible once the image is shown.
 */
public class ImageLoader {
    /**
     * Keyed by the URL string. synchronizedMap serialises the puts from worker threads and the
     * gets from callers.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler;

    public ImageLoader(Context context) {
        // Bound to the main looper, so show runs on the UI thread, where views may be changed.
        handler = new Handler(context.getMainLooper());
    }

    public void DisplayImage(final String url, final ImageView imageView, final View viewToShow) {
        Bitmap cached = memoryCache.get(url);
        // A cache hit shows the image right away on the caller's thread, with no download.
        if (cached != null) {
            show(cached, imageView, viewToShow);
            return;
        }
        // Two calls for the same URL made before the first one finishes both download it; the
        // later put replaces the earlier bitmap.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; then nothing is cached
                    // or shown, and viewToShow keeps its visibility.
                    if (bitmap == null) return;
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show(bitmap, imageView, viewToShow);
                        }
                    });
                } catch (Exception e) {
                    // Network and decode errors are only logged; the ImageView keeps whatever it
                    // showed before.
                    Utils.Escriure("ImageLoader " + url + ": " + e);
                }
            }
        });
    }

    private void show(Bitmap bitmap, ImageView imageView, View viewToShow) {
        imageView.setImageBitmap(bitmap);
        if (viewToShow != null)
            viewToShow.setVisibility(View.VISIBLE);
    }
}
