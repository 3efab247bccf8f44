package io.github.mitero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

/**
 * The game as the tests hand it to the app: texture dictionaries and a font in the app's game
 * folder, and the state table in the file that the native stand-in reads (GAME_STATE_FILE).
 */
final class TestGame {
    /** GameState's slots, as the state file gives them. */
    static final int FLAGS = 1, PLAYER_X = 2, PLAYER_Z = 4, TIME = 6, CAMERA_FORWARD_X = 7,
            CAMERA_FORWARD_Z = 8, CAMERA_RIGHT_X = 9, CAMERA_RIGHT_Z = 10, ROUTE_COUNT = 11,
            ROUTE = 12, ROUTE_NEXT = 28, ENEMY_COUNT = 31, ENEMIES = 32;

    /** RGB565 colours of the art: a stone per route row, the blue tile, the ending stones, ... */
    static final int[] STONES = {0x8410, 0x4208, 0xc618, 0x8200, 0x0410, 0x8010};
    static final int BLUE = 0x001f;
    static final int[] ENDINGS = {0xf800, 0xffe0, 0x07ff, 0xf81f};
    static final int[] ICONS = {0xfc00, 0x07e0, 0xa145};
    static final int CAPTION = 0xfd20, TITLE = 0x051d, WHITE = 0xffff;

    /**
     * GameArt, one per process, keeps the game folder of the first test that started it, and
     * Robolectric gives each test a new files folder: every test writes into the first one.
     */
    private static File gameDir;

    private TestGame() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the game's files, attaches the bottom screen and starts ShadowActivity. */
    static ActivityController<ShadowActivity> start() throws IOException {
        install();
        addBottomDisplay();
        return Robolectric.buildActivity(ShadowActivity.class).setup();
    }

    /** The game's art as GameArt reads it, once its common part has loaded. */
    static GameArt art() throws IOException {
        install();
        GameArt art = GameArt.get(app());
        await(() -> art.ready);
        return art;
    }

    static void install() throws IOException {
        if (gameDir == null) {
            gameDir = new File(app().getExternalFilesDir(null), "game");
        }
        write(csd("RouteDisplay_EN.txd"), solid("bg", 0x0320), dxt1("routedisplay", 256, 128,
                (x, y) -> x < 140 ? STONES[(y < 43 ? 0 : y < 87 ? 2 : 4) + (x < 70 ? 0 : 1)]
                        : x < 212 ? (y >= 52 && y < 100 ? BLUE : -1)
                        : x >= 220 && y < 92 ? ENDINGS[Math.min(y / 23, 3)] : -1));
        write(csd("SelectMode_EN.txd"), solid("bg", 0x0008));
        write(csd("Story_Library_EN.txd"), solid("bg", 0x3000));
        for (int stage : new int[]{100, 201}) {
            write(csd(String.format("pause/pause%04d_EN.txd", stage)),
                    dxt1("storyroute", 224, 64, (x, y) -> x >= 160 && x < 200 && y >= 16 && y < 40 ? CAPTION : -1),
                    dxt1("micon", 256, 180, (x, y) -> y >= 100 && y < 176 ? ICONS[x < 84 ? 0 : x < 168 ? 1 : 2] : -1));
            write(csd(String.format("stageTitle/StageTitle%04d_EN.txd", stage)),
                    dxt1("stagetitle", 128, 160, (x, y) -> x >= 16 && x < 112 && y >= 120 && y < 152 ? TITLE : -1));
        }
        // Digits, ':' and '.': blocks 4 texels wide.
        StringBuilder met = new StringBuilder();
        for (char c : "0123456789:.".toCharArray()) {
            met.append((int) c).append(" 0 0 3 7\n");
        }
        write(new File(gameDir, "fonts/f/f_EN.txd"), solid("f_EN00", WHITE));
        Files.writeString(new File(gameDir, "fonts/f/f_EN00.met").toPath(), met);
    }

    private static File csd(String name) {
        return new File(gameDir, "csdFiles/" + name);
    }

    /** A presentation display like the handheld's bottom screen; returns its id. */
    static int addBottomDisplay() {
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp", Display.TYPE_EXTERNAL);
        shadowOf(app().getSystemService(DisplayManager.class).getDisplay(id))
                .setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    /** Writes the state table: slot i holds slots[i], the rest 0. */
    static void writeState(float... slots) throws IOException {
        StringBuilder text = new StringBuilder();
        for (float slot : slots) {
            text.append(slot).append(' ');
        }
        Files.writeString(new File(System.getenv("GAME_STATE_FILE")).toPath(), text);
    }

    static void removeState() throws IOException {
        Files.deleteIfExists(new File(System.getenv("GAME_STATE_FILE")).toPath());
    }

    /** The view that the bottom screen's presentation shows. */
    static BottomScreenView view() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (BottomScreenView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the view at the bottom screen's size. */
    static Bitmap render(View view) {
        view.layout(0, 0, 640, 480);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A tap on the view's centre. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 240, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 320, 240, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and waits for the art loader until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** The ARGB colour that an RGB565 texel decodes to. */
    static int argb(int rgb565) {
        return 0xff000000 | (rgb565 >> 11) * 255 / 31 << 16
                | (rgb565 >> 5 & 0x3f) * 255 / 63 << 8 | (rgb565 & 0x1f) * 255 / 31;
    }

    // ------------------------------------------------------------------ texture dictionaries

    /** A dictionary of the given texture chunks. */
    static void write(File file, byte[]... textures) throws IOException {
        file.getParentFile().mkdirs();
        ByteBuffer out = ByteBuffer.allocate(0x1c + Arrays.stream(textures).mapToInt(t -> t.length).sum());
        out.position(0x1c);
        for (byte[] texture : textures) {
            out.put(texture);
        }
        Files.write(file.toPath(), out.array());
    }

    /** A texture chunk holding one raster; dataSize is the raster's own size field. */
    static byte[] texture(String name, int flags, int width, int height, int dxt, int dataSize, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(24 + 92 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x15).putInt(12 + 92 + data.length);
        b.position(24 + 8);
        b.put(name.getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(24 + 72, flags).putShort(24 + 80, (short) width).putShort(24 + 82, (short) height)
                .put(24 + 87, (byte) dxt).putInt(24 + 88, dataSize);
        b.position(24 + 92);
        b.put(data);
        return b.array();
    }

    /** A DXT1 texture of solid 4x4 blocks, colour(x, y) in RGB565 or -1 for transparent. */
    static byte[] dxt1(String name, int width, int height, IntBinaryOperator colour) {
        ByteBuffer data = ByteBuffer.allocate(width * height / 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                int c = colour.applyAsInt(x, y);
                // c0 <= c1: index 0 is c0, index 3 transparent.
                data.putShort((short) Math.max(c, 0)).putShort((short) Math.max(c, 0)).putInt(c < 0 ? -1 : 0);
            }
        }
        return texture(name, 0, width, height, 12, data.capacity(), data.array());
    }

    static byte[] solid(String name, int rgb565) {
        return dxt1(name, 8, 8, (x, y) -> rgb565);
    }

    /** Little-endian bytes of the given values, each `size` bytes long. */
    static byte[] bytes(int size, long... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (long v : values) {
            for (int i = 0; i < size; i++) {
                b.put((byte) (v >> i * 8));
            }
        }
        return b.array();
    }
}
