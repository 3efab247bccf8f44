/*
 * Writes the state table through TestGame and checks how GameState.update decodes it into fields,
 * counts frames, caps the route at MAX_ROUTE and keeps the previous values when a read fails.
 */
package io.github.mitero;

import static io.github.mitero.TestGame.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStateTest {
    /**
     * One GameState is kept across both update calls within a test.
     */
    private final GameState state = new GameState();
    /**
     * Room for two enemies of four floats after the fixed slots.
     */
    private final float[] slots = new float[ENEMIES + 8];

    @Before
    public void startTheApp() {
        // Its start loads the game's native library (the stand-in).
        Robolectric.buildActivity(ShadowActivity.class).setup();
        slots[FLAGS] = 2 | 8; // in the main menu, camera valid
        slots[PLAYER_X] = 1.5f;
        slots[TIME] = 83.25f;
        slots[CAMERA_RIGHT_Z] = -1;
        // More entries claimed than MAX_ROUTE: update caps routeCount at MAX_ROUTE and keeps only
        // the first MAX_ROUTE of the 100 + i entries.
        slots[ROUTE_COUNT] = 20;
        for (int i = 0; i < GameState.MAX_ROUTE; i++) {
            slots[ROUTE + i] = 100 + i;
        }
        slots[ROUTE_NEXT] = 201;
        slots[ROUTE_NEXT + 1] = GameState.ROUTE_NONE;
        slots[ROUTE_NEXT + 2] = GameState.ROUTE_ENDING;
        slots[ENEMY_COUNT] = 2;
        for (int i = 0; i < 8; i++) {
            slots[ENEMIES + i] = i + 1;
        }
    }

    @Test
    public void updateDecodesTheTable() throws IOException {
        writeState(slots);
        assertTrue(state.update());
        int frame = state.frame;
        // Each successful update adds one to frame.
        assertTrue(state.update());
        assertEquals(frame + 1, state.frame);

        // All four flags go into one string so a mismatch shows them together.
        assertEquals("false true false true", state.playerValid + " " + state.inMainMenu + " "
                + state.loading + " " + state.cameraValid);
        assertEquals(1.5f, state.playerX, 0);
        assertEquals(83.25f, state.time, 0);
        assertEquals(-1, state.cameraRightZ, 0);
        assertEquals(GameState.MAX_ROUTE, state.routeCount);
        assertEquals(115, state.route[GameState.MAX_ROUTE - 1]);
        assertArrayEquals(new int[]{201, GameState.ROUTE_NONE, GameState.ROUTE_ENDING}, state.routeNext);
        assertEquals(2, state.enemyCount);
        // Both enemies' eight floats are copied in order.
        assertArrayEquals(Arrays.copyOfRange(slots, ENEMIES, ENEMIES + 8), Arrays.copyOf(state.enemies, 8), 0);
    }

    @Test
    public void failedReadKeepsTheFields() throws IOException {
        writeState(slots);
        state.update();
        // With the table gone update returns false, and the fields keep what the last good read
        // gave them.
        removeState();
        assertFalse(state.update());
        assertEquals(83.25f, state.time, 0);
        assertEquals(GameState.MAX_ROUTE, state.routeCount);
        assertEquals(2, state.enemyCount);
    }
}
