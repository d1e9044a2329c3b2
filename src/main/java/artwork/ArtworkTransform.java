package artwork;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Fades the top half of a backdrop into transparency, so the artwork behind the details blends
 * into the page background.
 */
public final class ArtworkTransform implements Transformation {
  @Override public final Bitmap transform(Bitmap source) {
    Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
    if (result == null) {
      return source;
    }
    int height = result.getHeight();
    Paint paint = new Paint();
    // The mask keeps the alpha of the gradient: transparent at the top, opaque from the middle.
    paint.setShader(new LinearGradient(0, 0, 0, height / 2, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    new Canvas(result).drawRect(0, 0, result.getWidth(), height, paint);
    source.recycle();
    return result;
  }

  @Override public final String key() {
    return "artwork";
  }
}
