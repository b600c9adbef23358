/*
 * Decodes images from content URIs, shrinking large ones during decoding by a power-of-two sample
 * size, and converts bitmaps to PNG bytes or to a new size. loadScaledPNGImage chains the scaled
 * load with PNG encoding and recycles the intermediate bitmap, while the other helpers work on
 * values the caller already holds.
 */
package jp.synotia.sdk.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 画像処理をサポートするクラス.
 */
public class ImageUtil {

  /**
   * イメージロード時に大きすぎる画像を指定した大きさに落として読み込む.<br>
   *
   * @param context コンテキスト(nullはNG!!!)
   * @param uri URI(nullはNG!!!)
   * @param canvasWidth 縮小後の横幅
   * @param canvasHeight 縮小後の縦幅
   * @throws IOException ファイル入出力に失敗
   * @return 画像
   */
  public static Bitmap loadScaledBitmap(Context context, Uri uri, int canvasWidth,
      int canvasHeight) throws IOException {
    if (context == null || uri == null) {
      throw new NullPointerException("context or uri is null");
    }

    // Two streams are needed because the bounds-only pass consumes the first one; the real decode
    // reads a freshly opened second stream.
    InputStream stream = null;
    InputStream stream2 = null;
    Bitmap ret = null;
    try {
      BitmapFactory.Options o = new BitmapFactory.Options();

      // デコード時にbitmapはメモリにロードされず、画像サイズなどの情報を取得
      stream = context.getContentResolver().openInputStream(uri);
      // In this mode decodeStream returns no bitmap but fills outWidth and outHeight.
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(stream, null, o);

      float wKeta = (float) o.outWidth / canvasWidth;
      float hKeta = (float) o.outHeight / canvasHeight;
      Logger.d("loadScaledBitmap imageW:" + o.outWidth + " imageH:" + o.outHeight);
      Logger.d("loadScaledBitmap scaleW:" + wKeta + " scaleH:" + hKeta);

      // Scaling happens only when both axes exceed twice the canvas: a 4000x1000 image against an
      // 800x600 canvas gives ratios 5.0 and about 1.67, so it decodes at full size.
      if (wKeta > 2 && hKeta > 2) {
        // Using the larger ratio, with a sample size never above it, keeps the decoded image no
        // smaller than the canvas on that axis.
        int scale = (int) Math.floor(Math.max(wKeta, hKeta));
        // scale未満の最大の2のべき乗(最小2)をサンプルサイズとする
        int sampleSize = 2;
        // Worked example: a 4000x3000 image and an 800x600 canvas give scale 5; candidates 2 and 4
        // are below 5 and 8 is not, so sampleSize ends at 4 and the decode is about 1000x750. A
        // ratio of 2.5 floors to 2, skips the loop and keeps 2.
        for (int candidate = 2; scale > candidate; candidate *= 2) {
          sampleSize = candidate;
        }

        // デコード時にbitmapがメモリにロードされ、指定されたインスタンスへ画像をデコードする
        o.inJustDecodeBounds = false;
        o.inSampleSize = sampleSize;
        Logger.d("loadScaledBitmap sample size: " + sampleSize);

        stream2 = context.getContentResolver().openInputStream(uri);
        ret = BitmapFactory.decodeStream(stream2, null, o);
      } else {
        Logger.d("loadScaledBitmap not scaled");
        stream2 = context.getContentResolver().openInputStream(uri);
        ret = BitmapFactory.decodeStream(stream2);
      }
    } finally {
      if (stream != null) {
        stream.close();
      }
      if (stream2 != null) {
        stream2.close();
      }
    }
    // May be null when the stream cannot be decoded as an image.
    return ret;
  }

  /**
   * イメージロード時に大きすぎる画像を指定した大きさに落としてPNG形式のバイト配列を読み込む.<br>
   *
   * @param context コンテキスト(nullはNG!!!)
   * @param uri URI(nullはNG!!!)
   * @param width 縮小後の横幅
   * @param height 縮小後の縦幅
   * @throws IOException ファイル入出力に失敗
   * @see #loadScaledBitmap(Context, Uri, int, int) 実際のBitmapインスタンスをロードするメソッド
   * @return PNG形式のバイト配列
   */
  public static byte[] loadScaledPNGImage(Context context, Uri uri, int width, int height) throws IOException {
    Bitmap image = loadScaledBitmap(context, uri, width, height);
    if (image == null) {
      return null;
    }
    byte[] ret;
    try {
      ret = createPNGImage(image);
    } finally {
      // Recycling in finally frees the pixel memory even if encoding throws; this bitmap never
      // leaves the method.
      image.recycle();
    }
    return ret;
  }

  /**
   * PNG形式のバイト配列へ変換する.<br>
   *
   * @param bitmap 生成するBitmap(nullはNG!!!)
   * @return PNG形式のバイト配列
   */
  public static byte[] createPNGImage(Bitmap bitmap) {
    if (bitmap == null) {
      throw new NullPointerException("bitmap is null");
    }

    byte[] ret = null;
    ByteArrayOutputStream streamBuffer = null;
    try {
      streamBuffer = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 0 is ignored; when compress returns false the
      // method returns null.
      if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, streamBuffer)) {
        ret = streamBuffer.toByteArray();
      }
    } finally {
      if (streamBuffer != null) {
        try {
          streamBuffer.close();
        } catch (IOException e) {
          Logger.e(e.getMessage(), e);
        }
      }
    }

    return ret;
  }

  /**
   * DisplayMetricsのdensityを掛けた値を返す.<br>
   *
   * @param metrics DisplayMetrics(nullはNG!!!)
   * @param pixel ピクセル
   * @return DP値
   */
  public static int pixelToDip(DisplayMetrics metrics, int pixel) {
    // Multiplies by density and truncates: density 1.5 and pixel 3 give 4.5, returned as 4.
    return (int) (metrics.density * pixel);
  }

  /**
   * Bitmapを指定した大きさにリサイズする.<br>
   *
   * @param image 元画像(nullはNG!!!)
   * @param newWidth リサイズ先の横幅
   * @param newHeight リサイズ先の縦幅
   * @return それぞれ横幅と縦幅にリサイズされたBitmap
   */
  public static Bitmap createResizedBitmap(Bitmap image, float newWidth,
      float newHeight) {
    // Separate factors per axis, so the aspect ratio is not kept: 200x100 to 100x100 scales by 0.5
    // and 1.0; the final true enables filtering.
    float scaleWidth = newWidth / image.getWidth();
    float scaleHeight = newHeight / image.getHeight();
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    return Bitmap.createBitmap(image, 0, 0, image.getWidth(),
         image.getHeight(), matrix, true);
  }
}
