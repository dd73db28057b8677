package by.renvitro.bonuscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeRendererTest {
    @Test
    public void rotatingLeftTurnsTheBarsAcross() throws Exception {
        Bitmap upright = BarcodeRenderer.render("2000000000017", BarcodeFormat.CODE_128, 300, 100, false);
        Bitmap rotated = BarcodeRenderer.render("2000000000017", BarcodeFormat.CODE_128, 300, 100, true);
        assertEquals(300, upright.getWidth());
        assertEquals(100, upright.getHeight());
        assertEquals(100, rotated.getWidth());
        assertEquals(300, rotated.getHeight());
        for (int i = 0; i < 300; i++) {
            assertEquals(upright.getPixel(i, 50), rotated.getPixel(50, i));
            assertEquals(upright.getPixel(i, 0), upright.getPixel(i, 99));
        }
        assertEquals(Color.WHITE, upright.getPixel(0, 50));
    }

    @Test
    public void noValueOrOneTheFormatRejectsGivesNoImage() throws Exception {
        assertNull(BarcodeRenderer.render(null, BarcodeFormat.CODE_128, 300, 100, true));
        assertNull(BarcodeRenderer.render("карта", BarcodeFormat.CODE_128, 300, 100, true));
    }
}
