/*
 * Decodes the textures of a RenderWare texture dictionary file into Android bitmaps. load reads
 * the whole file into a little-endian buffer and walks the texture chunks in sequence, handing
 * each raster header to readTexture. readTexture chooses a decoder from the DXT index and the
 * format flags, and maps swizzled storage back to row-major order through unswizzle and deposit.
 * It stores an ARGB_8888 bitmap under the raster's name. A texture that fails to decode is logged
 * and skipped without stopping the walk, and no state is kept between calls.
 */
package io.github.mitero;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds bitmaps out of RenderWare texture dictionaries.
 *
 * Pixel data is stored swizzled; palettised (4/8 bpp), 16-bit, 32-bit and DXT rasters are decoded into ARGB bitmaps.
 */
final class Txd {

    private static final String TAG = "ShadowRecomp-Txd";

    /**
     * RenderWare native texture chunk id.
     */
    private static final int CHUNK_TEXTURE_NATIVE = 0x15;

    /**
     * Raster format flag values.
     */
    private static final int FORMAT_1555 = 0x100;
    private static final int FORMAT_565 = 0x200;
    private static final int FORMAT_4444 = 0x300;
    private static final int FORMAT_8888 = 0x500;
    private static final int FORMAT_888 = 0x600;
    private static final int FORMAT_PAL8 = 0x2000;
    private static final int FORMAT_PAL4 = 0x4000;

    private Txd() {
    }

    /**
     * Every texture in the given file, keyed by its raster's name. An unreadable file gives an empty map.
     */
    static Map<String, Bitmap> load(File file) {
        Map<String, Bitmap> out = new HashMap<>();

        byte[] data;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Holding the whole file lets the decoders use absolute ByteBuffer reads at any
            // offset.
            data = new byte[(int) raf.length()];
            raf.readFully(data);
        } catch (IOException e) {
            Log.w(TAG, "Can't read " + file + ": " + e);
            return out;
        }

        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The first texture chunk follows the dictionary's headers.
        int off = 0x1c;
        // A chunk header takes 12 bytes, with type and size as its first two ints. The walk ends
        // at the end of the data, at the first non-texture chunk, or at a size of zero or less,
        // which also guarantees that off always advances.
        while (off + 12 <= data.length) {
            int type = buf.getInt(off);
            int size = buf.getInt(off + 4);
            if (type != CHUNK_TEXTURE_NATIVE || size <= 0)
                break;

            // texture chunk: its own 12-byte header, then a 12-byte struct header before the raster.
            int raster = off + 12 + 12;
            try {
                // Reads past the buffer throw IndexOutOfBoundsException, and a zero width or
                // height makes Bitmap.createBitmap throw. The catch turns either into a logged,
                // skipped texture.
                readTexture(buf, raster, out);
            } catch (RuntimeException e) {
                Log.w(TAG, "Bad texture in " + file.getName() + ": " + e);
            }

            // The step depends only on the chunk size, not on how decoding went. For example, a
            // chunk at 0x1c with size 0x400 puts the next header at 0x1c + 12 + 0x400 = 0x428.
            off += 12 + size;
        }

        return out;
    }

    /**
     * Decodes one raster and adds it to {@code out} under its name.
     */
    private static void readTexture(ByteBuffer buf, int raster, Map<String, Bitmap> out) {
        // A name ends at the first zero byte or after 32 bytes. A later raster with the same name
        // replaces the earlier bitmap in the map.
        String name = cString(buf, raster + 8, 32);
        int flags = buf.getInt(raster + 72);
        int width = buf.getShort(raster + 80) & 0xffff;
        int height = buf.getShort(raster + 82) & 0xffff;
        int dxtIndex = buf.get(raster + 87) & 0xff;
        int dataSize = buf.getInt(raster + 88);
        int data = raster + 92;

        int[] px;
        // A nonzero DXT index takes precedence over the format flags, and the palette flags are
        // checked before the direct pixel formats.
        if (dxtIndex != 0) {
            px = decodeDxt(buf, data, width, height, dxtIndex);
        } else if ((flags & (FORMAT_PAL4 | FORMAT_PAL8)) != 0) {
            int bpp = (flags & FORMAT_PAL4) != 0 ? 4 : 8;
            int nPal = 1 << bpp;
            int[] pal = new int[nPal];
            // Each palette entry is four bytes in B, G, R, A order: 16 entries for 4 bpp, 256 for
            // 8 bpp.
            for (int i = 0; i < nPal; i++)
                pal[i] = bgra(buf, data + i * 4);

            // the indices follow the palette block (128 bytes for 4 bpp, 1024 for 8 bpp).
            int indOff = data + (bpp == 4 ? 128 : 1024);
            int[] swiz = unswizzle(width, height);
            px = new int[width * height];
            // 4 bpp indices take a byte each unless the data is too short for that; then two share a byte.
            boolean fullPlane = bpp == 8 || dataSize >= width * height;
            for (int i = 0; i < px.length; i++) {
                // In packed form, t = 5 reads byte 2 and shifts by 4, taking the high nibble; an
                // even t takes the low nibble.
                int t = swiz[i];
                int idx = fullPlane
                        ? buf.get(indOff + t) & 0xff
                        : (buf.get(indOff + t / 2) >> ((t & 1) * 4)) & 0x0f;
                // Masking with nPal - 1 keeps the index inside the palette, so a whole byte read
                // at 4 bpp uses only its low four bits.
                px[i] = pal[idx & (nPal - 1)];
            }
        } else {
            int[] swiz = unswizzle(width, height);
            px = new int[width * height];
            // Only flag bits 8 to 11 pick the direct format; the other flag bits don't affect the
            // choice.
            switch (flags & 0xf00) {
                case FORMAT_8888:
                case FORMAT_888:
                    for (int i = 0; i < px.length; i++) {
                        px[i] = bgra(buf, data + swiz[i] * 4);
                        // 888 has no alpha; make it opaque.
                        if ((flags & 0xf00) == FORMAT_888)
                            px[i] |= 0xff000000;
                    }
                    break;
                case FORMAT_565: {
                    for (int i = 0; i < px.length; i++) {
                        int v = buf.getShort(data + swiz[i] * 2) & 0xffff;
                        // Green has six bits, scaled by 255/63, while red and blue go through
                        // expand5. For example, 0xF800 becomes opaque red, 0xFFFF0000.
                        px[i] = 0xff000000
                                | (expand5(v >> 11) << 16)
                                | ((((v >> 5) & 0x3f) * 255 / 63) << 8)
                                | expand5(v);
                    }
                    break;
                }
                case FORMAT_1555: {
                    for (int i = 0; i < px.length; i++) {
                        int v = buf.getShort(data + swiz[i] * 2) & 0xffff;
                        // The top bit becomes alpha 0 or 255.
                        px[i] = ((v >> 15) * 255 << 24)
                                | (expand5(v >> 10) << 16)
                                | (expand5(v >> 5) << 8)
                                | expand5(v);
                    }
                    break;
                }
                case FORMAT_4444: {
                    for (int i = 0; i < px.length; i++) {
                        int v = buf.getShort(data + swiz[i] * 2) & 0xffff;
                        // Multiplying by 17 maps 0..15 exactly onto 0..255, since 15 * 17 = 255.
                        int a = ((v >> 12) & 0xf) * 17;
                        int r = ((v >> 8) & 0xf) * 17;
                        int g = ((v >> 4) & 0xf) * 17;
                        int b = (v & 0xf) * 17;
                        px[i] = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                    break;
                }
                default:
                    // Nothing is added, so an unsupported texture is simply absent from the
                    // result.
                    Log.w(TAG, "Unsupported raster format 0x" + Integer.toHexString(flags) + " for " + name);
                    return;
            }
        }

        out.put(name, Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888));
    }

    private static int expand5(int component) {
        // Masks to five bits first, so callers can pass shifted values unmasked. 31 maps to 255,
        // and 16 maps to 4080 / 31, truncated to 131.
        return ((component & 0x1f) * 255) / 31;
    }

    private static int bgra(ByteBuffer buf, int off) {
        int b = buf.get(off) & 0xff;
        int g = buf.get(off + 1) & 0xff;
        int r = buf.get(off + 2) & 0xff;
        int a = buf.get(off + 3) & 0xff;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static String cString(ByteBuffer buf, int off, int max) {
        int len = 0;
        while (len < max && buf.get(off + len) != 0)
            len++;

        byte[] s = new byte[len];
        for (int i = 0; i < len; i++)
            s[i] = buf.get(off + i);
        return new String(s, StandardCharsets.ISO_8859_1);
    }

    /**
     * Maps each linear texel index to its stored (Morton-order) index. The x and y bit masks are built by
     * alternating the bits of width - 1 and height - 1, x first.
     */
    private static int[] unswizzle(int width, int height) {
        int xBits = 0, yBits = 0;
        int bit = 1;
        int xm = width - 1, ym = height - 1;
        // Example for 4x2: xm = 3 and ym = 1 give xBits = 0b101 and yBits = 0b010. Once one
        // dimension runs out of bits, all remaining bits go to the other.
        while (xm != 0 || ym != 0) {
            if (xm != 0) {
                xBits |= bit;
                bit <<= 1;
                xm >>>= 1;
            }
            if (ym != 0) {
                yBits |= bit;
                bit <<= 1;
                ym >>>= 1;
            }
        }

        int[] xs = new int[width];
        for (int x = 0; x < width; x++)
            xs[x] = deposit(x, xBits);
        int[] ys = new int[height];
        for (int y = 0; y < height; y++)
            ys[y] = deposit(y, yBits);

        int[] out = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[y * width + x] = xs[x] | ys[y];
        return out;
    }

    /**
     * Spreads the low bits of v into mask's set bits - the Z-order construction.
     */
    private static int deposit(int v, int mask) {
        int out = 0;
        int bit = 1;
        // Walks mask's bits from low to high, using up one bit of v per set mask bit. bit != 0
        // ends the loop if the shift runs off the int.
        while (bit != 0 && bit <= mask) {
            if ((mask & bit) != 0) {
                if ((v & 1) != 0)
                    out |= bit;
                v >>= 1;
            }
            bit <<= 1;
        }
        return out;
    }

    /**
     * Decodes the top mip of a DXT texture.
     */
    private static int[] decodeDxt(ByteBuffer buf, int off, int width, int height, int dxtIndex) {
        // 12 is DXT1; up to 14 explicit alpha (DXT3); above that interpolated alpha (DXT5).
        int mode = dxtIndex == 12 ? 1 : dxtIndex <= 14 ? 3 : 5;
        // Mode depends only on dxtIndex: 12 gives 1, any other value up to 14 gives 3, and above
        // 14 gives 5. Modes 3 and 5 add 8 bytes of alpha before the 8-byte colour block.
        boolean dxt1 = mode == 1;
        int blockSize = dxt1 ? 8 : 16;
        int[] px = new int[width * height];
        int[] pal = new int[4];
        int[] alpha = new int[16];

        // Blocks are read in row-major order, and off advances one block at a time. For example, a
        // 6x6 texture reads four blocks, starting at 0 and 4 in each direction.
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                int a = off;
                if (mode == 3) {
                    // DXT2/3: explicit 4-bit alphas, one QWORD per 4x4 block.
                    long bits = buf.getLong(a);
                    // Texel i takes bits 4i to 4i+3 of the little-endian long.
                    for (int i = 0; i < 16; i++)
                        alpha[i] = (int) ((bits >> (i * 4)) & 0xf) * 17;
                    a += 8;
                } else if (mode == 5) {
                    // DXT4/5 interpolated alphas: two endpoints + 48 index bits.
                    int a0 = buf.get(a) & 0xff;
                    int a1 = buf.get(a + 1) & 0xff;
                    long bits = 0;
                    for (int i = 0; i < 6; i++)
                        bits |= (long) (buf.get(a + 2 + i) & 0xff) << (i * 8);
                    for (int i = 0; i < 16; i++) {
                        int code = (int) ((bits >> (i * 3)) & 7);
                        int v;
                        // When a0 > a1, codes 2 to 7 are six blends. Otherwise codes 2 to 5 are
                        // four blends, and codes 6 and 7 mean 0 and 255. Example: a0 = 255, a1 = 0
                        // and code 2 give 6 * 255 / 7 = 218.
                        if (code == 0) v = a0;
                        else if (code == 1) v = a1;
                        else if (a0 > a1) v = ((8 - code) * a0 + (code - 1) * a1) / 7;
                        else if (code < 6) v = ((6 - code) * a0 + (code - 1) * a1) / 5;
                        else v = code == 6 ? 0 : 255;
                        alpha[i] = v;
                    }
                    a += 8;
                }

                int c0 = buf.getShort(a) & 0xffff;
                int c1 = buf.getShort(a + 2) & 0xffff;
                int indices = buf.getInt(a + 4);

                pal[0] = rgb565(c0);
                pal[1] = rgb565(c1);

                // The transparent mode applies only to DXT1; the other modes always use four
                // colours whatever the endpoint order.
                if (c0 <= c1 && dxt1) {
                    // transparent mode: 1-bit alpha instead of the third/fourth colours.
                    pal[2] = mix(pal[0], pal[1], 1, 1, 2);
                    pal[3] = 0;
                } else {
                    pal[2] = mix(pal[0], pal[1], 2, 1, 3);
                    pal[3] = mix(pal[0], pal[1], 1, 2, 3);
                }

                for (int i = 0; i < 16; i++) {
                    int x = bx + (i & 3);
                    int y = by + (i >> 2);
                    // Texels of edge blocks that fall outside the image are skipped, but the
                    // block's bytes are still consumed.
                    if (x >= width || y >= height)
                        continue;

                    // Each texel has a 2-bit index, with texel 0 in the lowest bits. In the
                    // non-DXT1 modes the decoded alpha replaces the colour's alpha.
                    int c = pal[(indices >> (i * 2)) & 3];
                    if (!dxt1)
                        c = (c & 0xffffff) | alpha[i] << 24;
                    px[y * width + x] = c;
                }

                off += blockSize;
            }
        }

        return px;
    }

    private static int rgb565(int v) {
        return 0xff000000
                | (expand5(v >> 11) << 16)
                | ((((v >> 5) & 0x3f) * 255 / 63) << 8)
                | expand5(v);
    }

    private static int mix(int c0, int c1, int w0, int w1, int total) {
        // A per-channel weighted average, truncated. For example, weights 2 and 1 over 3 between
        // 255 and 0 give 170. Input alpha is ignored and the result is always opaque.
        int r = (((c0 >> 16) & 0xff) * w0 + ((c1 >> 16) & 0xff) * w1) / total;
        int g = (((c0 >> 8) & 0xff) * w0 + ((c1 >> 8) & 0xff) * w1) / total;
        int b = ((c0 & 0xff) * w0 + (c1 & 0xff) * w1) / total;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
