/*
 * Builds texture dictionaries with TestGame's writers in temporary files, loads them with Txd.load
 * and compares the decoded Bitmaps' ARGB texels. decode wraps one texture named "t" and reads it
 * back in row order. The cases cover raster formats chosen by the flags word, DXT blocks chosen by
 * the dxt byte (12, 14, 16), the swizzled order of a non-square texture, and which chunks the walk
 * keeps, skips or stops at.
 */
package io.github.mitero;

import static io.github.mitero.TestGame.bytes;
import static io.github.mitero.TestGame.dxt1;
import static io.github.mitero.TestGame.solid;
import static io.github.mitero.TestGame.texture;
import static io.github.mitero.TestGame.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxdTest {
    /** Stored (swizzled) position of each texel of a 4 x 2 texture, in row order. */
    private static final int[] STORED_4X2 = {0, 1, 4, 5, 2, 3, 6, 7};

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private Map<String, Bitmap> load(byte[]... textures) throws IOException {
        File file = folder.newFile();
        write(file, textures);
        // The TreeMap sorts the names, so the walk test's keySet string comes out in a fixed
        // order.
        return new TreeMap<>(Txd.load(file));
    }

    /** Loads one texture and returns its texels in row order. */
    private int[] decode(int flags, int width, int height, int dxt, int dataSize, byte[] data) throws IOException {
        Bitmap bitmap = load(texture("t", flags, width, height, dxt, dataSize, data)).get("t");
        int[] texels = new int[width * height];
        bitmap.getPixels(texels, 0, width, 0, 0, width, height);
        return texels;
    }

    private int[] decode(int flags, int width, int height, int dxt, byte[] data) throws IOException {
        return decode(flags, width, height, dxt, data.length, data);
    }

    @Test
    public void rgba8888And888UnswizzleANonSquareTexture() throws IOException {
        long[] stored = new long[8];
        for (int s = 0; s < 8; s++) {
            // B, G, R, A; the first texel is transparent.
            stored[s] = s * 32 | 0x10 << 8 | 0x20 << 16 | (s == 0 ? 0L : 0xffL << 24);
        }
        int[] expected = new int[8];
        for (int i = 0; i < 8; i++) {
            // Texel i in row order comes from stored slot STORED_4X2[i]. Texel 2 reads slot 4,
            // whose blue is 4 * 32 = 0x80, giving 0xff201080. Texel 0 has alpha 0 and is expected
            // as 0 under flags 0x500.
            expected[i] = i == 0 ? 0 : 0xff201000 | STORED_4X2[i] * 32;
        }
        assertArrayEquals(expected, decode(0x500, 4, 2, 0, bytes(4, stored)));
        // Under flags 0x600 the stored alpha is ignored, so texel 0 comes back opaque with its
        // colour.
        expected[0] = 0xff201000;
        assertArrayEquals(expected, decode(0x600, 4, 2, 0, bytes(4, stored)));
    }

    @Test
    public void sixteenBitFormats() throws IOException {
        // Channels scale by truncating division: 0x8410 has red 16, green 32 and blue 16, so 16 *
        // 255 / 31 = 131 (0x83) and 32 * 255 / 63 = 129 (0x81).
        assertArrayEquals(new int[]{0xffff0000, 0xff838183}, decode(0x200, 2, 1, 0, bytes(2, 0xf800, 0x8410)));
        // Flags 0x100 put one alpha bit on top and five bits per channel. 0xfe01 gives red 31,
        // green 16 (0x83) and blue 1 (0x08), while 0x7fff has alpha 0 and reads back as 0.
        assertArrayEquals(new int[]{0xffff8308, 0}, decode(0x100, 2, 1, 0, bytes(2, 0xfe01, 0x7fff)));
        assertArrayEquals(new int[]{0xff88cc44}, decode(0x300, 1, 1, 0, bytes(2, 0xf8c4)));
    }

    @Test
    public void palettes() throws IOException {
        long[] palette = new long[256];
        for (int i = 0; i < 256; i++) {
            // Stored as B, G, R, A bytes, entry i has red i and blue 255 - i, so the index can be
            // read off each result.
            palette[i] = 0xff000000L | i << 16 | (255 - i);
        }
        byte[] pal8 = bytes(4, palette);
        byte[] pal4 = new byte[128];
        System.arraycopy(pal8, 0, pal4, 0, 64);

        assertArrayEquals(new int[]{0xffc80037, 0xff0000ff},
                decode(0x2000, 2, 1, 0, concat(pal8, bytes(1, 200, 0))));
        // A byte per index, of which only the low four bits count.
        assertArrayEquals(new int[]{0xff0300fc, 0xff0100fe},
                decode(0x4000, 2, 1, 0, 2, concat(pal4, bytes(1, 0x13, 0x01))));
        // Two indices a byte, the even one in the low half; stored position s holds index s.
        int[] expected = new int[8];
        for (int i = 0; i < 8; i++) {
            expected[i] = (int) palette[STORED_4X2[i]];
        }
        // These four bytes make stored positions 0 to 7 hold indices 0 to 7. Texel 2 in row order
        // sits at stored position 4 and so shows palette entry 4.
        assertArrayEquals(expected, decode(0x4000, 4, 2, 0, 4, concat(pal4, bytes(1, 0x10, 0x32, 0x54, 0x76))));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The first row of each block, whose texels use indices 0, 1, 2 and 3. */
    private static int[] firstRow(int[] texels, int width) {
        int[] row = new int[width];
        System.arraycopy(texels, 0, row, 0, width);
        return row;
    }

    @Test
    public void dxt1BothColourModes() throws IOException {
        // Red over blue (four colours), then blue over red (three and transparent).
        byte[] blocks = concat(concat(bytes(2, 0xf800, 0x001f), bytes(4, 0xe4)),
                concat(bytes(2, 0x001f, 0xf800), bytes(4, 0xe4)));
        // bytes(4, 0xe4) sets only the first row's index byte, and 0xe4 gives indices 0, 1, 2, 3.
        // In four-colour mode index 2 is (2 * red + blue) / 3, which is red 170 (0xaa) and blue 85
        // (0x55). In three-colour mode index 2 is the half-way blend 0x7f.
        assertArrayEquals(new int[]{0xffff0000, 0xff0000ff, 0xffaa0055, 0xff5500aa,
                        0xff0000ff, 0xffff0000, 0xff7f007f, 0},
                firstRow(decode(0, 8, 4, 12, blocks), 8));
    }

    @Test
    public void dxt3ExplicitAlphaAlwaysUsesFourColours() throws IOException {
        // Alphas 15, 0, 8, 15; black below white still gives four colours.
        byte[] block = concat(bytes(8, 0xf80fL), concat(bytes(2, 0x0000, 0xffff), bytes(4, 0xe4)));
        // Alpha is the texel's nibble times 17, lowest nibble first, so 8 gives 136.
        int[] row = firstRow(decode(0, 4, 4, 14, block), 4);
        assertArrayEquals(new int[]{255, 0, 136, 255}, new int[]{
                Color.alpha(row[0]), Color.alpha(row[1]), Color.alpha(row[2]), Color.alpha(row[3])});
        assertEquals(0xff000000, row[0]);
        // Index 3 is (black + 2 * white) / 3 = 170 per channel, even though c0 is below c1.
        assertEquals(0xffaaaaaa, row[3]);
    }

    @Test
    public void dxt5BothAlphaModes() throws IOException {
        // Codes 0, 1, 2, 7 between 255 and 0 (six blends), then 2, 5, 6, 7 between 0 and 255.
        long codes1 = 0 | 1 << 3 | 2 << 6 | 7 << 9;
        long codes2 = 2 | 5 << 3 | 6 << 6 | 7 << 9;
        byte[] white = concat(bytes(2, 0xffff, 0xffff), bytes(4, 0));
        byte[] blocks = concat(concat(concat(bytes(1, 255, 0), bytes(6, codes1)), white),
                concat(concat(bytes(1, 0, 255), bytes(6, codes2)), white));
        int[] row = firstRow(decode(0, 8, 4, 16, blocks), 8);
        int[] alpha = new int[8];
        for (int i = 0; i < 8; i++) {
            alpha[i] = Color.alpha(row[i]);
        }
        // With 255 above 0, code c in 2..7 is ((8 - c) * 255) / 7, which gives 218 and 36. With 0
        // below 255, codes 2 to 5 step in fifths, giving 51 and 204, and codes 6 and 7 are 0 and
        // 255.
        assertArrayEquals(new int[]{255, 0, 218, 36, 51, 204, 0, 255}, alpha);
    }

    @Test
    public void walkSkipsBadTexturesAndStopsAtTheFirstOtherChunk() throws IOException {
        byte[] unsupported = texture("unsupported", 0x700, 1, 1, 0, 4, new byte[4]);
        // A 64 x 64 32-bit raster needs 16384 bytes, but its size field and its data give only 4.
        byte[] tooShort = texture("short", 0x500, 64, 64, 0, 4, new byte[4]);
        byte[] empty = texture("empty", 0x500, 0, 4, 0, 0, new byte[0]);
        // A chunk of another type, holding an empty raster.
        byte[] other = Arrays.copyOf(bytes(4, 0x03, 104), 116);
        // Only a and b survive. The three bad textures are skipped, and the type-3 chunk ends the
        // walk, so c after it is never read.
        assertEquals("[a, b]", load(solid("a", 0), unsupported, tooShort, empty, solid("b", 0), other,
                dxt1("c", 4, 4, (x, y) -> 0)).keySet().toString());
        // A missing file yields an empty map rather than an exception.
        assertTrue(Txd.load(new File(folder.getRoot(), "missing.txd")).isEmpty());
    }
}
