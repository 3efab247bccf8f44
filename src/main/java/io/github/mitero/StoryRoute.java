/*
 * Describes the Story mode stage chart as a fixed grid of stage ids and answers questions about an
 * id: its display name, whether it counts as a boss, and its grid row and column. The row comes
 * from the hundreds digit and the column from a search of that row. Ids off the grid, LAST_STORY
 * among them, therefore give column -1.
 */
package io.github.mitero;

/**
 * The Story mode stage chart: stage ids laid out by row and column, with their names.
 */
final class StoryRoute {

    /** Number of rows in {@link #GRID}. */
    static final int LEVELS = 6;

    /** Number of columns per row of {@link #GRID}. */
    static final int COLUMNS = 5;

    /**
     * The last Story stage id, past the main grid.
     */
    static final int LAST_STORY = 700;

    /**
     * Stage ids by row and column; zero cells hold no stage.
     */
    static final int[][] GRID = {
            {0, 0, 100, 0, 0},
            {0, 200, 201, 202, 0},
            {0, 300, 301, 302, 0},
            {400, 401, 402, 403, 404},
            {500, 501, 502, 503, 504},
            {600, 601, 602, 603, 604},
    };

    private StoryRoute() {
    }

    /**
     * The display name of a stage id.
     */
    static String name(int levelId) {
        // Ids without a case fall through to a generic label. For example, 210 has tens digit 1
        // and becomes "Boss", while 105 becomes "Stage 105".
        switch (levelId) {
            case 100:
                return "Westopolis";
            case 200:
                return "Digital Circuit";
            case 201:
                return "Glyphic Canyon";
            case 202:
                return "Lethal Highway";
            case 300:
                return "Cryptic Castle";
            case 301:
                return "Prison Island";
            case 302:
                return "Circus Park";
            case 400:
                return "Central City";
            case 401:
                return "The Doom";
            case 402:
                return "Sky Troops";
            case 403:
                return "Mad Matrix";
            case 404:
                return "Death Ruins";
            case 500:
                return "The ARK";
            case 501:
                return "Air Fleet";
            case 502:
                return "Iron Jungle";
            case 503:
                return "Space Gadget";
            case 504:
                return "Lost Impact";
            case 600:
                return "GUN Fortress";
            case 601:
                return "Black Comet";
            case 602:
                return "Lava Shelter";
            case 603:
                return "Cosmic Fall";
            case 604:
                return "Final Haunt";
            case 700:
                return "The Last Way";
            default:
                return isBoss(levelId) ? "Boss" : "Stage " + levelId;
        }
    }

    /**
     * A boss id has a nonzero tens digit.
     */
    static boolean isBoss(int levelId) {
        // Examples: 210 gives 10 / 10 = 1, a boss; 403 and 700 both give 0, so neither is.
        return (levelId % 100) / 10 != 0;
    }

    /**
     * The row of a stage id in {@link #GRID}; may lie outside the grid.
     */
    static int level(int levelId) {
        // Integer division: 403 gives row 3, 700 gives 6 (past the last row), and ids 0 to 99 give
        // -1.
        return levelId / 100 - 1;
    }

    /**
     * The {@link #GRID} column of a stage id, or -1 if it is not on the grid.
     */
    static int column(int levelId) {
        final int row = StoryRoute.level(levelId);
        // The range check keeps GRID indexing in bounds. It also means zero cells never match,
        // because id 0 maps to row -1.
        if (row < 0 || row >= LEVELS) {
            return -1;
        }

        for (int col = 0; col < COLUMNS; col++) {
            // Stage 150 lands on row 0 but matches no cell there, so it falls through to -1.
            if (GRID[row][col] == levelId) {
                return col;
            }
        }

        return -1;
    }

    /**
     * True if the stage id sits on {@link #GRID}.
     */
    static boolean onChart(int levelId) {
        return StoryRoute.column(levelId) >= 0;
    }
}
