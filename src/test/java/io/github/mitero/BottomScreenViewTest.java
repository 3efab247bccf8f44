/*
 * Renders BottomScreenView with Robolectric's native graphics and compares single pixels with the
 * centre colours of GameArt's bitmaps, so each assertion says which piece of art covers a spot.
 * Each test writes a float table through TestGame's slot constants, starts the activity and taps
 * the view to the page it checks; the pixel positions repeat the page geometry. One test follows
 * the Presentation carrying the view through activity stops and display removal.
 */
package io.github.mitero;

import static io.github.mitero.TestGame.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BottomScreenViewTest {
    private static final int W = 640, H = 480;

    /**
     * fit centres a bitmap in its rectangle, so the rectangle's centre shows the bitmap's centre
     * pixel, which serves here as that bitmap's fingerprint.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void presentationFollowsTheBottomDisplayAndTheActivity() throws IOException {
        ActivityController<ShadowActivity> controller = start();
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertNotEquals(controller.get().getWindowManager().getDefaultDisplay().getDisplayId(), shown.getDisplay().getDisplayId());

        controller.stop();
        assertFalse(shown.isShowing());
        controller.start();
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(Looper.getMainLooper()).idle();
        // The looper is drained before and after removing the display so queued display work has
        // run before the check.
        ShadowDisplayManager.removeDisplay(shown.getDisplay().getDisplayId());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void routePageShowsThePlayedPathAndTheNextStages() throws IOException {
        float[] state = new float[ENEMIES];
        // Played route 100, 200, 301, which sit at rows 0, 1, 2 and columns 2, 1, 2 of the chart.
        state[ROUTE_COUNT] = 3;
        state[ROUTE] = 100;
        state[ROUTE + 1] = 200;
        state[ROUTE + 2] = 301;
        // Indexed by mission: dark (0) leads to 201 and hero (2) to 302, each marked with its
        // ending stone.
        state[ROUTE_NEXT] = 201;
        state[ROUTE_NEXT + 1] = 700; // off the chart: no mark
        state[ROUTE_NEXT + 2] = 302;
        writeState(state);
        start();
        GameArt art = art();
        float top = H * BottomScreenView.ROUTE_TITLE;
        // As in drawRoute: top = 480 × 0.15 = 72, cellW = 640 / 5 = 128, cellH = (480 − 72) / 6 =
        // 68.
        float cellW = W / 5f, cellH = (H - top) / 6;
        // (320, 242) is the centre of stage 301's cell, and 301 counts as played while routeCount
        // is 3.
        assertEquals(centre(art.blueTile), render(view()).getPixel((int) (2.5f * cellW), (int) (top + 2.5f * cellH)));

        // 301 stays in GameState's route, past routeCount: not played.
        state[ROUTE_COUNT] = 2;
        writeState(state);
        Bitmap page = render(view());
        int[][] cells = {{0, 2}, {1, 1}, {1, 2}, {2, 3}, {2, 2}, {5, 0}, {0, 0}};
        int[] colours = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            colours[i] = page.getPixel((int) ((cells[i][1] + 0.5f) * cellW), (int) (top + (cells[i][0] + 0.5f) * cellH));
        }
        assertEquals(centre(art.blueTile), colours[0]); // 100
        assertEquals(centre(art.blueTile), colours[1]); // 200
        // The ending mark is half a cell high and centred on the cell, so it covers the centre and
        // hides the stone there.
        assertEquals(centre(art.endingStones[GameState.MISSION_DARK]), colours[2]); // 201
        assertEquals(centre(art.endingStones[GameState.MISSION_HERO]), colours[3]); // 302
        // Past routeCount the entry no longer counts as played, so its row's stone shows instead
        // of the blue tile.
        assertEquals(centre(art.stoneTiles[2]), colours[4]); // 301
        assertEquals(centre(art.stoneTiles[5]), colours[5]); // 600
        assertEquals(centre(art.routeBackground), colours[6]); // no stage
        // Beside the mark, the stage's stone.
        assertEquals(centre(art.stoneTiles[1]), page.getPixel((int) (2.5f * cellW - cellH / 2), (int) (top + 1.5f * cellH)));
        assertEquals(centre(art.storyRouteTitle), page.getPixel(W / 2, (int) (top / 2)));
    }

    @Test
    public void statusPageShowsTheStagesMissionsAndTheTime() throws IOException {
        float[] state = new float[ENEMIES];
        state[TIME] = 83.456f;
        state[ROUTE_COUNT] = 1;
        state[ROUTE] = 100;
        state[ROUTE_NEXT] = 200;
        state[ROUTE_NEXT + 1] = GameState.ROUTE_NONE;
        state[ROUTE_NEXT + 2] = GameState.ROUTE_ENDING;
        writeState(state);
        start();
        GameArt art = art();
        BottomScreenView view = view();
        // The first render on the status page asks GameArt for stage 100's title and icons, which
        // load on another thread; hence the wait before the real render.
        tap(view);
        render(view);
        await(() -> art.stageTitle(100) != null && art.missionIcons(100) != null);

        Bitmap page = render(view);
        assertEquals(centre(art.stageTitle(100)), page.getPixel(W / 2, (int) (H * BottomScreenView.STATUS_ICONS / 2)));
        // Middle of the icon band, 480 × (0.3 + 0.65) / 2 = 228; slots are W / 3 wide, so W / 6, W
        // / 2 and W × 5 / 6 are their centres, and the middle slot, skipped for ROUTE_NONE, shows
        // background.
        int iconY = (int) (H * (BottomScreenView.STATUS_ICONS + BottomScreenView.STATUS_ROUTES) / 2);
        assertEquals(centre(art.missionIcons(100)[0]), page.getPixel(W / 6, iconY));
        assertEquals(centre(art.statusBackground), page.getPixel(W / 2, iconY));
        assertEquals(centre(art.missionIcons(100)[2]), page.getPixel(W * 5 / 6, iconY));

        // The time's ink: eight glyphs of 4 x 8 texels, 1.5 apart, "01:23.45".
        int left = W, right = 0, inkTop = H, bottom = 0;
        // Pure white pixels from the time band's top (y 384) down bound the glyph ink; the outline
        // is drawn black, so it is left out.
        for (int y = (int) (H * BottomScreenView.STATUS_TIME); y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (page.getPixel(x, y) == 0xffffffff) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    inkTop = Math.min(inkTop, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Seven advances of 4 + 1.5 plus a last glyph 4 wide make 42.5 texels over 8 high, about
        // 5.31, whatever size the text is drawn or shrunk to.
        assertEquals((7 * 5.5f + 4) / 8, (right - left + 1f) / (bottom - inkTop + 1), 0.15f);
        assertEquals(W / 2f, (left + right) / 2f, 3);
    }

    @Test
    public void radarShowsEnemiesAroundThePlayerInTheCamerasFrame() throws IOException {
        float near = BottomScreenView.RADAR_RANGE / 2;
        float[] state = new float[ENEMIES + 12];
        state[FLAGS] = 1 | 8; // player and camera valid
        state[PLAYER_X] = 10;
        state[PLAYER_Z] = 20;
        // The camera looks along +x; its right is -z.
        state[CAMERA_FORWARD_X] = 1;
        state[CAMERA_RIGHT_Z] = -1;
        state[ENEMY_COUNT] = 3;
        // From the player at (10, 20): 50 along +x is straight ahead, 50 along −z is 50 to the
        // right, and the third enemy is 150 away, past the 100-unit range.
        float[] enemies = {
                10 + near, 0, 20, GameState.ENEMY_BLACK_ARMS, // ahead
                10, 0, 20 - near, GameState.ENEMY_GUN, // to the right
                10 + 3 * near, 0, 20, GameState.ENEMY_EGGMAN, // out of range
        };
        System.arraycopy(enemies, 0, state, ENEMIES, enemies.length);
        writeState(state);
        start();
        GameArt art = art();
        BottomScreenView view = view();
        tap(view);
        tap(view);

        Bitmap page = render(view);
        // radius = min(640, 480) / 2 = 240, so 50 units is 120 px: the ahead enemy lands at (320,
        // 120) and the right one at (440, 240).
        int r = H / 2;
        assertEquals(BottomScreenView.PLAYER_COLOR, page.getPixel(W / 2, r));
        assertEquals(BottomScreenView.ENEMY_COLORS[GameState.ENEMY_BLACK_ARMS], page.getPixel(W / 2, r - r / 2));
        assertEquals(BottomScreenView.ENEMY_COLORS[GameState.ENEMY_GUN], page.getPixel(W / 2 + r / 2, r));
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                assertNotEquals(BottomScreenView.ENEMY_COLORS[GameState.ENEMY_EGGMAN], page.getPixel(x, y));
            }
        }

        // Camera no longer valid: drawRadar stops after the background, so the player dot goes
        // too.
        state[FLAGS] = 1;
        writeState(state);
        page = render(view);
        assertEquals(centre(art.radarBackground), page.getPixel(W / 2, r));
        assertEquals(centre(art.radarBackground), page.getPixel(W / 2, r - r / 2));
    }

    @Test
    public void tapTurnsThePageAndNoStateDrawsBlack() throws IOException {
        writeState(0);
        start();
        GameArt art = art();
        BottomScreenView view = view();
        Bitmap[] backgrounds = {art.routeBackground, art.statusBackground, art.radarBackground, art.routeBackground};
        for (Bitmap background : backgrounds) {
            // Bottom-left corner, outside row 5's stone, which fit narrows to about 114 of the 128
            // px cell; the fourth entry checks the wrap back to the route page.
            assertEquals(centre(background), render(view).getPixel(2, H - 2));
            tap(view);
        }

        // update now fails, so onDraw leaves only the black fill.
        removeState();
        Bitmap black = render(view);
        assertEquals(0xff000000, black.getPixel(2, H - 2));
        assertEquals(0xff000000, centre(black));
    }
}
