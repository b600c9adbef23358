package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * The images the SDK draws itself, by number: 1 close, 20 play, 29 leave full screen, 30 enter
 * full screen, 31 volume off, 32 volume on. Each is the drawable "jp_synotia_sdk_bitmap_" + number
 * of the host package, decoded once and kept.
 */
public class ResourceBitmapLoader {

    private static ResourceBitmapLoader instance = null;

    private final Context context;

    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    private ResourceBitmapLoader(Context context) {
        // The application context is kept, so this process-wide object holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ResourceBitmapLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceBitmapLoader(context);
        }
        return instance;
    }

    /**
     * Synchronized so two threads do not decode the same number twice.
     */
    public synchronized Bitmap getBitmap(int number) {
        Bitmap bitmap = bitmaps.get(number);
        if (bitmap == null) {
            // Number 20 looks up the drawable jp_synotia_sdk_bitmap_20.
            int id = context.getResources().getIdentifier("jp_synotia_sdk_bitmap_" + number, "drawable",
                    context.getPackageName());
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // A null result is stored too, but it reads as a miss, so the next call tries to
            // decode again.
            bitmaps.put(number, bitmap);
        }
        return bitmap;
    }
}
