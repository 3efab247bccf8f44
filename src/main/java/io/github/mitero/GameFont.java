/*
 * Builds a bitmap font from rasterized glyph sheets and their metric tables, then measures and
 * draws strings with it. load walks each subfolder of the fonts folder and skips any .met page
 * whose printable codes are already known. It reads the folder's texture container only when a
 * page still needs glyphs, and addPage crops each glyph through extract into an alpha-only mask.
 * measure and drawRun both use advance, so the returned width matches what is drawn. Every draw
 * call reuses the single paint and dst rect.
 */
package io.github.mitero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's own fonts, recreated from the rasterized glyph sheets and their
 * .MET metric tables.
 *
 * Each .MET line is "charcode left top right bottom" (inclusive right/bottom)
 * against the same-named texture in the font folder's EN texture container.
 * Glyph coverage is used directly as alpha.
 */
final class GameFont {
    /**
     * Glyphs are scaled by fontSize / 24, so a 12 px request draws each mask at half its sheet
     * size.
     */
    private static final float CELL_HEIGHT = 24f;
    /**
     * Added to each glyph's trimmed width to form its advance; a 10 px wide glyph advances 11.5
     * units.
     */
    private static final float LETTER_SPACING = 1.5f;
    /**
     * Advance used for any character without a glyph, which includes space and every code at or
     * below 32.
     */
    private static final float SPACE_ADVANCE = 7f;

    /**
     * The first page that supplies a code wins, because later pages skip codes already present.
     */
    private final Map<Character, Glyph> glyphs = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();

    /**
     * Builds the font from the fonts folder, pairing each .MET with its EN
     * texture container. Pages whose glyphs are all already known are skipped.
     */
    static GameFont load(File fontsDir) {
        GameFont font = new GameFont();
        // listFiles returns null when the folder is missing or unreadable, and the whole font is
        // then null.
        File[] dirs = fontsDir.listFiles(File::isDirectory);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            File[] mets = dir.listFiles(
                    (d, name) -> name.matches(".*_EN\\d\\d\\.met"));
            if (mets == null || mets.length == 0) {
                continue;
            }
            // The container is named after its folder, so folder "a" pairs with a_EN.txd.
            File atlas = new File(dir, dir.getName() + "_EN.txd");
            Map<String, Bitmap> sheets = null;
            for (File met : mets) {
                if (font.hasAllOf(met)) {
                    continue;
                }
                // Loaded lazily, at most once per folder, and never when every page in it is
                // already covered.
                if (sheets == null) {
                    sheets = Txd.load(atlas);
                }
                font.addPage(met, sheets);
            }
        }
        // A font with no glyphs is reported as null, which GameArt logs as missing.
        return font.glyphs.isEmpty() ? null : font;
    }

    /**
     * Codes at or below 32 are ignored because addPage never stores them, so an empty or
     * unreadable file counts as fully known and is skipped.
     */
    private boolean hasAllOf(File met) {
        for (int[] row : readMetrics(met)) {
            if (row[0] > 32 && !glyphs.containsKey((char) row[0])) {
                return false;
            }
        }
        return true;
    }

    private void addPage(File met, Map<String, Bitmap> sheets) {
        // The texture name is the file name minus ".met", so X_EN01.met looks up "X_EN01", matched
        // case-sensitively.
        Bitmap sheet = sheets.get(met.getName().substring(0,
                met.getName().length() - ".met".length()));
        if (sheet == null) {
            return;
        }
        for (int[] row : readMetrics(met)) {
            char code = (char) row[0];
            // The int-to-char cast keeps the low 16 bits of the code.
            if (code <= ' ' || glyphs.containsKey(code)) {
                continue;
            }
            // Metrics are inclusive, so adding 1 gives exclusive edges: columns 10 through 19 give
            // a width of 10.
            Bitmap glyph = extract(sheet, row[1], row[2], row[3] + 1, row[4] + 1);
            if (glyph != null) {
                glyphs.put(code, new Glyph(glyph));
            }
        }
    }

    private static List<int[]> readMetrics(File met) {
        List<int[]> rows = new ArrayList<>();
        // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(met), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Lines with fewer than five fields are dropped, and any fields past the fifth are
                // ignored.
                if (parts.length < 5) {
                    continue;
                }
                try {
                    rows.add(new int[]{
                            Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                            Integer.parseInt(parts[4])
                    });
                } catch (NumberFormatException ignored) {
                    // skip lines that aren't numeric
                }
            }
        } catch (IOException ignored) {
            // unreadable .MET → no glyphs from it
        }
        return rows;
    }

    /**
     * Crops one glyph out of the atlas sheet, converts it into an alpha-only
     * bitmap, and trims the empty columns at its sides.
     */
    private static Bitmap extract(Bitmap sheet, int left, int top, int right, int bottom) {
        // A box lying entirely past the right or bottom edge ends with a width or height of zero
        // or less and yields null.
        right = Math.min(right, sheet.getWidth());
        bottom = Math.min(bottom, sheet.getHeight());
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        sheet.getPixels(pixels, 0, width, left, top, width, height);
        // Columns count as inked where the blue channel exceeds the threshold.
        int minX = width;
        int maxX = -1;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Only columns are trimmed, so every glyph keeps the full height of its metric
                // box.
                if ((pixels[y * width + x] & 0xff) > 40) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        // With no inked column the glyph is not stored, and the character falls back to
        // SPACE_ADVANCE.
        if (maxX < minX) {
            return null;
        }
        int trimmed = maxX - minX + 1;
        Bitmap mask = Bitmap.createBitmap(trimmed, height, Bitmap.Config.ALPHA_8);
        int[] out = new int[trimmed * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < trimmed; ++x) {
                int rgba = pixels[y * width + minX + x];
                // max(rgb) scaled by the pixel's alpha becomes the mask alpha
                int mass = Math.max((rgba >> 16) & 0xff,
                        Math.max((rgba >> 8) & 0xff, rgba & 0xff));
                // A white pixel at alpha 128 gives 255 * 128 / 255 = 128, and an opaque grey of
                // 100 gives 100. The colour itself comes from the paint at draw time.
                out[y * trimmed + x] = (mass * (rgba >>> 24 & 0xff) / 255) << 24;
            }
        }
        mask.setPixels(out, 0, trimmed, 0, 0, trimmed, height);
        return mask;
    }

    float measure(String s, float fontSize) {
        float scale = fontSize / CELL_HEIGHT;
        float width = 0f;
        for (int i = 0; i < s.length(); ++i) {
            // With advances 11.5 and 9.5 at a fontSize of 48, the scale is 2, so "AB" measures 42
            // px.
            width += advance(s.charAt(i)) * scale;
        }
        return width;
    }

    private float advance(char c) {
        Glyph glyph = glyphs.get(c);
        if (glyph == null) {
            // Lowercase text falls back to the uppercase glyph when no lowercase glyph exists.
            glyph = glyphs.get(Character.toUpperCase(c));
        }
        return glyph != null ? glyph.advance : SPACE_ADVANCE;
    }

    /**
     * Draws text at `fontSize` px, horizontally aligned at x.
     * Optional stroke pass (8 offset copies in `strokeColor`) draws a halo
     * around the text. */
    float draw(Canvas canvas, String s, float x, float y, float fontSize,
               Align align, int color, int strokeColor) {
        float width = measure(s, fontSize);
        if (align == Align.CENTER) {
            // CENTER makes x the midpoint of the run, and RIGHT makes x its end.
            x -= width / 2f;
        } else if (align == Align.RIGHT) {
            x -= width;
        }
        float scale = fontSize / CELL_HEIGHT;
        // The stroke pass runs only when the colour's alpha byte is nonzero, so passing 0 skips
        // it.
        if ((strokeColor >>> 24) != 0) {
            // At 24 px the offset is 1.8, and below 20 px it stays at the 1.5 floor.
            float r = Math.max(1.5f, fontSize * 0.075f);
            paint.setColor(strokeColor);
            for (int oy = -1; oy <= 1; ++oy) {
                for (int ox = -1; ox <= 1; ++ox) {
                    // The centre copy is skipped, because the fill drawn afterwards covers it and
                    // leaves the halo showing only at the edges.
                    if (ox != 0 || oy != 0) {
                        drawRun(canvas, s, x + ox * r, y + oy * r, scale);
                    }
                }
            }
        }
        paint.setColor(color);
        drawRun(canvas, s, x, y, scale);
        // The returned width is the measured text width, without the stroke offset.
        return width;
    }

    private void drawRun(Canvas canvas, String s, float x, float y, float scale) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            Glyph glyph = glyphs.get(c);
            if (glyph == null) {
                glyph = glyphs.get(Character.toUpperCase(c));
            }
            if (glyph != null) {
                // y is the top of the glyph box, not a baseline.
                dst.set(x, y, x + glyph.mask.getWidth() * scale,
                        y + glyph.mask.getHeight() * scale);
                canvas.drawBitmap(glyph.mask, null, dst, paint);
            }
            // The pen always moves by advance, including for missing glyphs, so drawing stays in
            // step with measure.
            x += advance(c) * scale;
        }
    }

    enum Align { LEFT, CENTER, RIGHT }

    private static final class Glyph {
        final Bitmap mask;
        final float advance;

        Glyph(Bitmap mask) {
            this.mask = mask;
            // Spacing is proportional because the advance comes from the trimmed mask width.
            this.advance = mask.getWidth() + LETTER_SPACING;
        }
    }
}
