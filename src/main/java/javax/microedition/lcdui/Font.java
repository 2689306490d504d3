/*
 * Maps the J2ME font constants onto an Android Paint and measures text with it. getFont ignores
 * the face and builds a new font on every call. The bold bit picks the default bold typeface, and
 * the size constant picks a text size of 12, 16 or 20.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The app's font: a face, style and size measured with an Android Paint.
 */
public class Font {

    public static final int FACE_SYSTEM = 0;

    public static final int STYLE_BOLD = 1;

    public static final int SIZE_MEDIUM = 0;

    public static final int SIZE_SMALL = 8;

    public static final int SIZE_LARGE = 16;

    private final Paint paint = new Paint();

    private Font(int style, int size) {
        paint.setTypeface((style & STYLE_BOLD) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Any other size value falls back to 16, SIZE_MEDIUM (0) included.
        paint.setTextSize(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 20 : 16);
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(style, size);
    }

    public int getHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Ascent is negative above the baseline, so an ascent of -15 and a descent of 4 give a
        // height of 19.
        return metrics.descent - metrics.ascent;
    }

    public int stringWidth(String str) {
        // Rounds up, so a width of 10.2 becomes 11.
        return (int) Math.ceil(paint.measureText(str));
    }

    public int substringWidth(String str, int offset, int len) {
        // measureText takes a start and an end index, not a length.
        return (int) Math.ceil(paint.measureText(str, offset, offset + len));
    }
}
