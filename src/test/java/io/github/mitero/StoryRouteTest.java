/*
 * Checks StoryRoute's static lookups: name gives a stage's own title, "Boss", or a generic "Stage
 * N" label, while level and column place a stage by row and column on the route chart.
 */
package io.github.mitero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryRouteTest {

    @Test
    public void namesAndGenericLabels() {
        assertEquals("Westopolis", StoryRoute.name(100));
        assertEquals("Lost Impact", StoryRoute.name(504));
        assertEquals("The Last Way", StoryRoute.name(StoryRoute.LAST_STORY));
        assertEquals("Boss", StoryRoute.name(210));
        assertEquals("Stage 105", StoryRoute.name(105));
    }

    @Test
    public void rowAndColumnOnTheChart() {
        assertEquals(3, StoryRoute.level(403));
        assertEquals(3, StoryRoute.column(403));
        assertEquals(2, StoryRoute.column(100));
        assertTrue(StoryRoute.onChart(604));
        // 0, 150 and LAST_STORY all lie off the chart, so column must give -1 and onChart false
        // for each of them.
        for (int offChart : new int[]{0, 150, StoryRoute.LAST_STORY}) {
            assertEquals(-1, StoryRoute.column(offChart));
            assertFalse(StoryRoute.onChart(offChart));
        }
    }
}
