/*
 * Checks GameArt against the fixture art that TestGame builds: the route sheet cut into tiles and
 * the caption trimmed at load, and stage titles and mission icons fetched only when first asked
 * for.
 */
package io.github.mitero;

import static io.github.mitero.TestGame.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameArtTest {

    /** Width, height and centre colour of each bitmap. */
    private static int[] shape(Bitmap... bitmaps) {
        // Three ints per bitmap in one flat array, so a single assertArrayEquals compares every
        // size and colour at once.
        int[] out = new int[bitmaps.length * 3];
        for (int i = 0; i < bitmaps.length; i++) {
            out[i * 3] = bitmaps[i].getWidth();
            out[i * 3 + 1] = bitmaps[i].getHeight();
            out[i * 3 + 2] = bitmaps[i].getPixel(bitmaps[i].getWidth() / 2, bitmaps[i].getHeight() / 2);
        }
        return out;
    }

    @Test
    public void commonLoadCutsTheRouteSheetAndTrimsTheCaption() throws IOException {
        GameArt art = art();
        // Listed by row of the chart, the order in which drawRoute indexes stoneTiles.
        assertArrayEquals(new int[]{
                68, 42, argb(STONES[0]), 67, 42, argb(STONES[1]), 68, 41, argb(STONES[2]),
                67, 41, argb(STONES[3]), 68, 40, argb(STONES[4]), 67, 40, argb(STONES[5])}, shape(art.stoneTiles));
        assertArrayEquals(new int[]{66, 41, argb(BLUE)}, shape(art.blueTile));
        assertArrayEquals(new int[]{23, 22, argb(ENDINGS[0]), 23, 23, argb(ENDINGS[1]),
                23, 23, argb(ENDINGS[2]), 23, 23, argb(ENDINGS[3])}, shape(art.endingStones));
        // The caption's sheet is transparent round a 40 x 24 block.
        assertArrayEquals(new int[]{40, 24, argb(CAPTION)}, shape(art.storyRouteTitle));
    }

    @Test
    public void stageArtLoadsOnRequestAndAMissingStageIsNotAskedForAgain() throws IOException {
        GameArt art = art();
        // The first request for a stage returns null and starts the load; the bitmaps appear on a
        // later call.
        assertNull(art.stageTitle(201));
        assertNull(art.missionIcons(201));
        await(() -> art.stageTitle(201) != null && art.missionIcons(201) != null);
        assertArrayEquals(new int[]{96, 32, argb(TITLE)}, shape(art.stageTitle(201)));
        assertArrayEquals(new int[]{85, 76, argb(ICONS[0]), 85, 76, argb(ICONS[1]), 86, 76, argb(ICONS[2])},
                shape(art.missionIcons(201)));

        // Stage 999 has no title to load, so its title stays null.
        assertNull(art.stageTitle(999));
        await(() -> art.missionIcons(999) != null);
        // Its icons come back as three nulls: a non-null array records that the stage was already
        // looked up.
        assertArrayEquals(new Bitmap[3], art.missionIcons(999));
        assertNull(art.stageTitle(999));
        // The loader runs in order: once stage 998's icons are in, a second load of 999 would
        // have run too.
        await(() -> art.missionIcons(998) != null);
        // One log line from the texture loader naming the title file means the title was tried
        // once, though it was asked for twice.
        assertEquals(1, ShadowLog.getLogsForTag("ShadowRecomp-Txd").stream()
                .filter(item -> item.msg.contains("StageTitle0999")).count());
    }
}
