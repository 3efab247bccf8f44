package io.github.mitero;

import static io.github.mitero.TestGame.dxt1;
import static io.github.mitero.TestGame.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFontTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A font folder whose sheet's top row of 4 x 4 blocks is red, dim blue, green, blue: the
     * inked (blue) columns are 4 to 15; the bottom row is black.
     */
    private GameFont font(String met) throws IOException {
        File fonts = folder.newFolder("fonts");
        write(new File(fonts, "f/f_EN.txd"), dxt1("f_EN01", 16, 8,
                (x, y) -> y > 0 ? 0 : new int[]{0xf800, 0x0010, 0x07e0, 0x001f}[x / 4]));
        Files.writeString(new File(fonts, "f/f_EN01.met").toPath(), met);
        return GameFont.load(fonts);
    }

    /** The alpha of each column of the text's first row, drawn in white at 24 px (scale 1). */
    private static int[] alphas(GameFont font, String s, float x, GameFont.Align align) {
        Bitmap bitmap = Bitmap.createBitmap(40, 4, Bitmap.Config.ARGB_8888);
        font.draw(new Canvas(bitmap), s, x, 0, 24, align, Color.WHITE, 0);
        int[] row = new int[40];
        bitmap.getPixels(row, 0, 40, 0, 0, 40, 1);
        for (int i = 0; i < row.length; i++) {
            row[i] = Color.alpha(row[i]);
        }
        return row;
    }

    @Test
    public void glyphsComeFromTheMetricsTrimmedToTheirInk() throws IOException {
        GameFont font = font("65 0 0 15 3\n"
                + "65 0 0 7 3\n" // the first line with a code keeps it
                + "66 12 0 15 3 ignored\n"
                + "67 0 4 15 7\n" // no ink
                + "68 0 0 3\n"
                + "69 0 0 x 3\n");
        assertEquals(12 + 1.5f, font.measure("A", 24), 0);
        assertEquals(4 + 1.5f, font.measure("B", 24), 0);
        for (String unknown : new String[]{"C", "D", "E"}) {
            assertEquals(7, font.measure(unknown, 24), 0);
        }
        // Half size, lowercase through the uppercase glyphs.
        assertEquals((13.5f + 5.5f) / 2, font.measure("ab", 12), 0);

        // Coverage is the brightest channel: dim blue, then green.
        int[] row = alphas(font, "A", 0, GameFont.Align.LEFT);
        assertEquals(131, row[1]);
        assertEquals(255, row[5]);
        assertEquals(0, row[13]);
    }

    @Test
    public void drawAlignsByTheMeasuredWidth() throws IOException {
        GameFont font = font("65 0 0 15 3\n");
        assertEquals(13.5f, font.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
                "A", 0, 0, 24, GameFont.Align.LEFT, Color.WHITE, 0), 0);
        assertEquals(0, alphas(font, "A", 27, GameFont.Align.RIGHT)[12]);
        assertEquals(131, alphas(font, "A", 27, GameFont.Align.RIGHT)[14]);
        assertEquals(0, alphas(font, "A", 27, GameFont.Align.CENTER)[19]);
        assertEquals(131, alphas(font, "A", 27, GameFont.Align.CENTER)[21]);
    }

    @Test
    public void noGlyphsGiveNoFont() throws IOException {
        assertNull(GameFont.load(new File(folder.getRoot(), "missing")));
        assertNull(font("67 0 4 15 7\n"));
    }
}
