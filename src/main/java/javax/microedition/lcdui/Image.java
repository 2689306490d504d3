package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The app's image: encoded image bytes decoded into an Android bitmap.
 */
public class Image {

    private final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @throws IllegalArgumentException when the bytes hold no image that can be decoded
     */
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return new Image(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
