/*
 * Draws a barcode value into a black-and-white ARGB bitmap using ZXing, optionally swapping rows
 * and columns. render picks a charset hint from the value's characters, encodes the value to a
 * BitMatrix, then copies the cells into a pixel array row by row.
 */
package by.renvitro.bonuscard;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeRenderer {
    public static Bitmap render(String value, BarcodeFormat format, int width, int height, boolean rotateLeft) throws WriterException {
        Bitmap bitmap = null;
        // A null value gives a null bitmap without any encoding.
        if (value != null) {

            String encoding = pickCharset(value);
            Map<EncodeHintType, Object> hints = null;
            // Only values with a char above 0xFF get a UTF-8 hint; the rest pass null hints and
            // the writer's default applies. For example, 12345 gets no hint and Ж gets UTF-8.
            if (encoding != null) {
                hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result;
            try {
                result = writer.encode(value, format, width, height, hints);
            } catch (IllegalArgumentException iae) {
                Logger.log(iae);
                return null;
            }

            // When rotating, rows and columns of the matrix are swapped
            int bitmapWidth = rotateLeft ? result.getHeight() : result.getWidth();
            int bitmapHeight = rotateLeft ? result.getWidth() : result.getHeight();
            // The pixels are row-major with stride bitmapWidth; a 300×100 matrix rotated gives a
            // 100×300 bitmap of 30000 ints.
            int[] pixels = new int[bitmapWidth * bitmapHeight];
            for (int y = 0; y < bitmapHeight; y++) {
                int offset = y * bitmapWidth;
                for (int x = 0; x < bitmapWidth; x++) {
                    // Set cells are black. With rotateLeft, pixel (x, y) reads cell (y, x).
                    pixels[offset + x] = rotateLeft ? !result.get(y, x) ? Color.WHITE : Color.BLACK : !result.get(x, y) ? Color.WHITE : Color.BLACK;
                }
            }
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        }
        return bitmap;
    }

    /**
     * Returns null when every char is at most 0xFF, an empty value included.
     */
    private static String pickCharset(CharSequence value) {
        boolean allLatin1 = true;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0xFF) {
                allLatin1 = false;
                break;
            }
        }
        return allLatin1 ? null : "UTF-8";
    }

}
