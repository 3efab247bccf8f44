package io.github.mitero;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The game's own artwork (route stones, mission icons, stage-title text)
 * plus the recreated bitmap font, cropped out of the extracted TXD textures
 * at runtime.
 *
 * <p>Two loading phases keep the first screen fast. The common art loads at
 * startup on a low-priority background thread; mission icons and title cards
 * load one stage at a time, on demand. Every getter is therefore safe to call
 * from the UI thread before anything has loaded, and returns null until its
 * sheet has arrived.</p>
 */
final class GameArt {
    private static final String TAG = "ShadowRecomp-Art";
    private static final String LANGUAGE = "EN";

    /**
     * Only read and written inside the synchronized get().
     */
    private static GameArt instance;
    private final File gameDir;

    // --- Common art (loaded up front) ---
    volatile boolean ready;
    /** Background of the route display sheet. */
    volatile Bitmap routeBackground;
    /** The six stone tiles cropped from the route display sheet. */
    volatile Bitmap[] stoneTiles;
    /** The blue tile cropped from the route display sheet. */
    volatile Bitmap blueTile;
    /** The four ending stones cropped from the route display sheet. */
    volatile Bitmap[] endingStones;
    /** "STORY ROUTE" caption. */
    volatile Bitmap storyRouteTitle;
    /** Page backgrounds. */
    volatile Bitmap statusBackground;
    volatile Bitmap radarBackground;
    /** The recreated font (null when no font could be loaded). */
    volatile GameFont font;

    // --- Per-stage art (loaded on demand, keyed by stage) ---
    private final Map<Integer, Bitmap> stageTitles = new ConcurrentHashMap<>();
    /** Three mission icons per stage. */
    private final Map<Integer, Bitmap[]> missionIcons = new ConcurrentHashMap<>();
    /**
     * Keys are "title" + stage and "icons" + stage. Entries are never removed, so each is loaded
     * at most once and a failed load is never retried.
     */
    private final Map<String, Boolean> requested = new ConcurrentHashMap<>();

    /**
     * A single thread runs tasks in submit order, so loadCommon always finishes before any
     * per-stage load starts.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GameArt");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Gets shared art and font assets.
     */
    static synchronized GameArt get(Context context) {
        if (instance == null) {
            instance = new GameArt(new File(context.getExternalFilesDir(null), "game"));
        }
        return instance;
    }

    private GameArt(File gameDir) {
        this.gameDir = gameDir;
        // The first get() call starts the common load.
        loader.execute(this::loadCommon);
    }

    /**
     * Reads a CSD texture container from the extracted game's csdFiles folder.
     */
    private File csd(String name) {
        return new File(gameDir, "csdFiles/" + name);
    }

    /**
     * Loads the UI-wide sheets every page uses: the route stones, the blue
     * tile, the page backgrounds, and the font.
     */
    private void loadCommon() {
        long start = System.nanoTime();

        Map<String, Bitmap> route = Txd.load(csd("RouteDisplay_" + LANGUAGE + ".txd"));
        routeBackground = route.get("bg");
        Bitmap selector = route.get("routedisplay");
        // The crop rectangles follow the sheet's fixed pixel layout. crop() returns null when a
        // rectangle falls outside the sheet, so array entries may be null.
        if (selector != null) {
            stoneTiles = new Bitmap[]{
                    crop(selector, 2, 0, 70, 42),
                    crop(selector, 71, 0, 138, 42),
                    crop(selector, 2, 44, 70, 85),
                    crop(selector, 71, 44, 138, 85),
                    crop(selector, 2, 88, 70, 128),
                    crop(selector, 71, 88, 138, 128)
            };
            // This gives a 66 x 41 tile (207 - 141, 96 - 55).
            blueTile = crop(selector, 141, 55, 207, 96);
            endingStones = new Bitmap[]{
                    crop(selector, 224, 3, 247, 25),
                    crop(selector, 224, 24, 247, 47),
                    crop(selector, 224, 46, 247, 69),
                    crop(selector, 224, 68, 247, 91)
            };
        }

        Bitmap routeTitle = Txd.load(csd("pause/pause0100_" + LANGUAGE + ".txd"))
                .get("storyroute");
        if (routeTitle != null) {
            storyRouteTitle = trim(crop(routeTitle, 140, 0, 224, 57));
        }

        radarBackground = Txd.load(csd("SelectMode_" + LANGUAGE + ".txd")).get("bg");
        statusBackground = Txd.load(csd("Story_Library_" + LANGUAGE + ".txd")).get("bg");
        font = GameFont.load(new File(gameDir, "fonts"));

        // Written last. Because it is volatile, a reader that sees true also sees every field
        // assigned above.
        ready = true;
        Log.i(TAG, String.format(Locale.US, "Loaded the game's UI art in %.0f ms (font %s)",
                (System.nanoTime() - start) / 1_000_000.0,
                font != null ? "ok" : "missing"));
    }

    /**
     * The stage-title card for one stage, cropped to its lettering; null until
     * the loader has delivered it (and null if it cannot be read).
     */
    Bitmap stageTitle(int stage) {
        Bitmap cached = stageTitles.get(stage);
        // The first call returns null and queues a load. Later calls return null until the bitmap
        // is in the map.
        if (cached == null && requested.putIfAbsent("title" + stage, true) == null) {
            loader.execute(() -> {
                Bitmap sheet = Txd.load(csd(String.format(Locale.US,
                        "stageTitle/StageTitle%04d_" + LANGUAGE + ".txd", stage))).get("stagetitle");
                // Keeps everything from row 104 down, then trims away the transparent margin.
                Bitmap title = sheet != null
                        ? trim(crop(sheet, 0, 104, sheet.getWidth(), sheet.getHeight()))
                        : null;
                // A failure stores nothing. Because the request key stays, this stage's title
                // stays null.
                if (title != null) {
                    stageTitles.put(stage, title);
                }
            });
        }
        return cached;
    }

    /**
     * The three mission icons of one stage, cropped from the pause sheet's
     * mission-icon strip; null until the loader has delivered them (entries
     * are null if they cannot be read).
     */
    Bitmap[] missionIcons(int stage) {
        Bitmap[] cached = missionIcons.get(stage);
        if (cached == null && requested.putIfAbsent("icons" + stage, true) == null) {
            loader.execute(() -> {
                Bitmap sheet = Txd.load(csd(String.format(Locale.US,
                        "pause/pause%04d_" + LANGUAGE + ".txd", stage))).get("micon");
                Bitmap[] icons = new Bitmap[3];
                if (sheet != null) {
                    for (int state = 0; state < 3; state++) {
                        // Columns 0-85, 85-170 and 170-256. crop() clamps the last one to the
                        // sheet width.
                        int left = 85 * state;
                        int right = state == 2 ? 256 : left + 85;
                        icons[state] = trim(crop(sheet, left, 98, right, 177));
                    }
                }
                // Stored even when the sheet is missing, so the caller then gets three nulls
                // rather than null.
                missionIcons.put(stage, icons);
            });
        }
        return cached;
    }

    private static Bitmap crop(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive and clamped to the bitmap. Left and top are not clamped.
        right = Math.min(right, bitmap.getWidth());
        bottom = Math.min(bottom, bitmap.getHeight());
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * Crops a bitmap to the bounding box of its visible pixels.
     */
    private static Bitmap trim(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = w;
        int top = h;
        int right = -1;
        int bottom = -1;
        int opaque = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Alpha of 24 or less counts as empty.
                if ((pixels[y * w + x] >>> 24) <= 24) {
                    continue;
                }
                ++opaque;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        // Fewer than 64 visible pixels counts as blank.
        if (opaque < 64) {
            return null; // missing or effectively blank
        }
        // Add 1 because right and bottom are inclusive here.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
