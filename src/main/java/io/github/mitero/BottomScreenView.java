package io.github.mitero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * The bottom screen's pages, drawn every frame from the live {@link GameState}
 * with the game's own art ({@link GameArt}): the story route, the current
 * stage's status, and a radar of the enemies around the player. A tap moves
 * to the next page.
 *
 * <p>While there is no state (the game isn't running yet) the view is black.
 * Art that has not loaded is skipped until it has.</p>
 */
final class BottomScreenView extends View {
    private static final int PAGE_ROUTE = 0;
    private static final int PAGE_STATUS = 1;
    private static final int PAGE_RADAR = 2;
    private static final int PAGE_COUNT = 3;

    /** Share of the height above the route grid, where the caption goes. */
    static final float ROUTE_TITLE = 0.15f;
    /** Status page bands, as shares of the height: title, mission icons, their routes, time. */
    static final float STATUS_ICONS = 0.3f;
    static final float STATUS_ROUTES = 0.65f;
    static final float STATUS_TIME = 0.8f;
    /** Game units from the player to the radar's edge. */
    static final float RADAR_RANGE = 100f;
    /** Radar dot colours, indexed by GameState's ENEMY_* kinds. */
    static final int[] ENEMY_COLORS = {0xffffffff, 0xffff3030, 0xff30ff30, 0xffffd000};
    static final int PLAYER_COLOR = 0xff30c0ff;

    private final GameArt art;
    private final GameState state = new GameState();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private int page = PAGE_ROUTE;

    BottomScreenView(Context context) {
        super(context);
        art = GameArt.get(context);
        // The bottom screen is a touch screen: a tap turns the page, wrapping round.
        setOnClickListener(view -> page = (page + 1) % PAGE_COUNT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (state.update()) {
            float w = getWidth();
            float h = getHeight();
            if (page == PAGE_ROUTE) {
                drawRoute(canvas, w, h);
            } else if (page == PAGE_STATUS) {
                drawStatus(canvas, w, h);
            } else {
                drawRadar(canvas, w, h);
            }
        }
        postInvalidateOnAnimation();
    }

    /**
     * The story chart: a stone per stage, the blue tile on stages already
     * played, and an ending stone on each stage that a mission leads to.
     */
    private void drawRoute(Canvas canvas, float w, float h) {
        draw(canvas, art.routeBackground, 0, 0, w, h);
        float top = h * ROUTE_TITLE;
        fit(canvas, art.storyRouteTitle, 0, 0, w, top);

        float cellW = w / StoryRoute.COLUMNS;
        float cellH = (h - top) / StoryRoute.LEVELS;
        Bitmap[] stones = art.stoneTiles;
        for (int row = 0; row < StoryRoute.LEVELS; row++) {
            for (int col = 0; col < StoryRoute.COLUMNS; col++) {
                int stage = StoryRoute.GRID[row][col];
                if (stage == 0) {
                    continue;
                }
                Bitmap tile = played(stage) ? art.blueTile : stones != null ? stones[row] : null;
                fit(canvas, tile, col * cellW, top + row * cellH,
                        (col + 1) * cellW, top + (row + 1) * cellH);
            }
        }

        Bitmap[] endings = art.endingStones;
        if (endings == null) {
            return;
        }
        for (int m = GameState.MISSION_DARK; m <= GameState.MISSION_HERO; m++) {
            int next = state.routeNext[m];
            if (!StoryRoute.onChart(next)) {
                continue;
            }
            // A mark half a cell high at the centre of the stage's cell.
            float x = (StoryRoute.column(next) + 0.5f) * cellW;
            float y = top + (StoryRoute.level(next) + 0.5f) * cellH;
            fit(canvas, endings[m], x - cellH / 4, y - cellH / 4, x + cellH / 4, y + cellH / 4);
        }
    }

    private boolean played(int stage) {
        for (int i = 0; i < state.routeCount; i++) {
            if (state.route[i] == stage) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current stage (the route's last entry): its title card, its
     * missions with where each leads, and the time.
     */
    private void drawStatus(Canvas canvas, float w, float h) {
        draw(canvas, art.statusBackground, 0, 0, w, h);
        if (state.routeCount > 0) {
            int stage = state.route[state.routeCount - 1];
            Bitmap title = art.stageTitle(stage);
            if (title != null) {
                fit(canvas, title, 0, 0, w, h * STATUS_ICONS);
            } else {
                text(canvas, StoryRoute.name(stage), w / 2, h * 0.1f, h * 0.1f, w);
            }

            Bitmap[] icons = art.missionIcons(stage);
            float slot = w / 3;
            for (int m = GameState.MISSION_DARK; m <= GameState.MISSION_HERO; m++) {
                int next = state.routeNext[m];
                if (next == GameState.ROUTE_NONE) {
                    continue;
                }
                if (icons != null) {
                    fit(canvas, icons[m], m * slot, h * STATUS_ICONS, (m + 1) * slot, h * STATUS_ROUTES);
                }
                text(canvas, next == GameState.ROUTE_ENDING ? "Ending" : StoryRoute.name(next),
                        (m + 0.5f) * slot, h * (STATUS_ROUTES + 0.02f), h * 0.07f, slot * 0.9f);
            }
        }

        // Truncated to hundredths: 83.456 s shows as 01:23.45.
        int hundredths = (int) (state.time * 100);
        text(canvas, String.format(Locale.US, "%02d:%02d.%02d", hundredths / 6000,
                hundredths / 100 % 60, hundredths % 100), w / 2, h * STATUS_TIME, h * 0.12f, w);
    }

    /**
     * The enemies around the player, in the camera's frame: ahead is up.
     */
    private void drawRadar(Canvas canvas, float w, float h) {
        draw(canvas, art.radarBackground, 0, 0, w, h);
        if (!state.playerValid || !state.cameraValid) {
            return;
        }
        float cx = w / 2;
        float cy = h / 2;
        float radius = Math.min(w, h) / 2;
        float scale = radius / RADAR_RANGE;

        paint.setColor(PLAYER_COLOR);
        canvas.drawCircle(cx, cy, radius * 0.06f, paint);
        for (int i = 0; i < state.enemyCount; i++) {
            float dx = state.enemies[i * 4] - state.playerX;
            float dz = state.enemies[i * 4 + 2] - state.playerZ;
            float right = dx * state.cameraRightX + dz * state.cameraRightZ;
            float ahead = dx * state.cameraForwardX + dz * state.cameraForwardZ;
            if (right * right + ahead * ahead > RADAR_RANGE * RADAR_RANGE) {
                continue;
            }
            int kind = (int) state.enemies[i * 4 + 3];
            paint.setColor(ENEMY_COLORS[kind >= 0 && kind < ENEMY_COLORS.length
                    ? kind : GameState.ENEMY_OTHER]);
            canvas.drawCircle(cx + right * scale, cy - ahead * scale, radius * 0.04f, paint);
        }
    }

    /** Stretches a bitmap over the rectangle; null draws nothing. */
    private void draw(Canvas canvas, Bitmap bitmap, float left, float top, float right, float bottom) {
        if (bitmap != null) {
            dst.set(left, top, right, bottom);
            canvas.drawBitmap(bitmap, null, dst, paint);
        }
    }

    /** Scales a bitmap to fit the rectangle, keeping its shape, and centres it there. */
    private void fit(Canvas canvas, Bitmap bitmap, float left, float top, float right, float bottom) {
        if (bitmap == null) {
            return;
        }
        float scale = Math.min((right - left) / bitmap.getWidth(), (bottom - top) / bitmap.getHeight());
        float x = (left + right - bitmap.getWidth() * scale) / 2;
        float y = (top + bottom - bitmap.getHeight() * scale) / 2;
        draw(canvas, bitmap, x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale);
    }

    /** Centred text in the game's font, shrunk to fit maxWidth; skipped until the font has loaded. */
    private void text(Canvas canvas, String s, float x, float y, float size, float maxWidth) {
        GameFont font = art.font;
        if (font != null) {
            float width = font.measure(s, size);
            font.draw(canvas, s, x, y, width > maxWidth ? size * maxWidth / width : size,
                    GameFont.Align.CENTER, Color.WHITE, Color.BLACK);
        }
    }
}
