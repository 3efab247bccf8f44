package io.github.mitero;

/**
 * View over the live game state published by the native side as a table of
 * float slots.
 *
 * <p>{@link #update()} copies the table and decodes it into the public fields;
 * it returns false when no state is available.</p>
 */
public final class GameState {
    // Slot indices into the native table.
    private static final int SLOT_GAME_MODE = 0;
    private static final int SLOT_FLAGS = 1;
    private static final int SLOT_PLAYER_X = 2;
    private static final int SLOT_PLAYER_Y = 3;
    private static final int SLOT_PLAYER_Z = 4;
    private static final int SLOT_DELTA_TIME = 5;
    private static final int SLOT_TIME = 6;
    private static final int SLOT_CAMERA_FORWARD_X = 7;
    private static final int SLOT_CAMERA_FORWARD_Z = 8;
    private static final int SLOT_CAMERA_RIGHT_X = 9;
    private static final int SLOT_CAMERA_RIGHT_Z = 10;
    private static final int SLOT_ROUTE_COUNT = 11;
    private static final int SLOT_ROUTE = 12;
    private static final int SLOT_ENEMY_COUNT = 31;
    private static final int SLOT_ENEMIES = 32;
    /**
     * Route slots are 12-27 (MAX_ROUTE), routeNext is 28-30 and the enemy count is 31.
     */
    private static final int SLOT_ROUTE_NEXT = 28; // 3 entries
    /**
     * 32 header slots plus 64 enemies of 4 floats each, which is 288.
     */
    private static final int SLOT_COUNT = SLOT_ENEMIES + GameState.MAX_ENEMIES * 4;

    // flags bits
    private static final int FLAG_PLAYER_VALID = 1 << 0;
    private static final int FLAG_IN_MAIN_MENU = 1 << 1;
    private static final int FLAG_LOADING = 1 << 2;
    private static final int FLAG_CAMERA_VALID = 1 << 3;

    public static final int MAX_ROUTE = 16;

    /** routeNext[] slot values. */
    public static final int ROUTE_NONE = -1;
    public static final int ROUTE_ENDING = 0;
    public static final int MISSION_DARK = 0;
    public static final int MISSION_NEUTRAL = 1;
    public static final int MISSION_HERO = 2;

    /** Kind codes for enemies[]. */
    public static final int ENEMY_OTHER = 0;
    public static final int ENEMY_BLACK_ARMS = 1;
    public static final int ENEMY_GUN = 2;
    public static final int ENEMY_EGGMAN = 3;
    public static final int MAX_ENEMIES = 64;

    // --- Published fields (updated by update()). ---
    public int frame;              // frame number returned by the native read
    public int gameMode;
    public boolean playerValid;
    public boolean inMainMenu;
    public boolean loading;
    public boolean cameraValid;
    public float playerX, playerY, playerZ;
    public float deltaTime, time;
    public float cameraForwardX, cameraForwardZ;
    public float cameraRightX, cameraRightZ;
    public int routeCount;
    public final int[] route = new int[MAX_ROUTE];
    /** Next stage of each of the three route entries. */
    public final int[] routeNext = new int[3];
    /** Packed quads of four floats per enemy. */
    public final float[] enemies = new float[MAX_ENEMIES * 4];
    public int enemyCount;

    /**
     * Reused on every update(), so it must hold SLOT_COUNT floats for nativeRead.
     */
    private final float[] values = new float[SLOT_COUNT];

    public boolean update() {
        int frame;
        try {
            // UnsatisfiedLinkError means the native method is not linked, which is treated as no
            // state.
            frame = nativeRead(values);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
        // On failure the published fields keep their previous values.
        if (frame < 0) {
            return false;
        }

        this.frame = frame;
        gameMode = (int) values[SLOT_GAME_MODE];

        // Flags arrive as a float and are cast back to int before the bits are tested.
        int flags = (int) values[SLOT_FLAGS];
        playerValid = (flags & FLAG_PLAYER_VALID) != 0;
        inMainMenu = (flags & FLAG_IN_MAIN_MENU) != 0;
        loading = (flags & FLAG_LOADING) != 0;
        cameraValid = (flags & FLAG_CAMERA_VALID) != 0;

        playerX = values[SLOT_PLAYER_X];
        playerY = values[SLOT_PLAYER_Y];
        playerZ = values[SLOT_PLAYER_Z];
        deltaTime = values[SLOT_DELTA_TIME];
        time = values[SLOT_TIME];
        cameraForwardX = values[SLOT_CAMERA_FORWARD_X];
        cameraForwardZ = values[SLOT_CAMERA_FORWARD_Z];
        cameraRightX = values[SLOT_CAMERA_RIGHT_X];
        cameraRightZ = values[SLOT_CAMERA_RIGHT_Z];

        // Capped at MAX_ROUTE. Entries past routeCount keep values from earlier frames.
        routeCount = Math.min((int) values[SLOT_ROUTE_COUNT], MAX_ROUTE);
        for (int i = 0; i < routeCount; i++) {
            route[i] = (int) values[SLOT_ROUTE + i];
        }

        for (int i = 0; i < 3; i++) {
            routeNext[i] = (int) values[SLOT_ROUTE_NEXT + i];
        }

        enemyCount = Math.min((int) values[SLOT_ENEMY_COUNT], MAX_ENEMIES);
        // Copies enemyCount * 4 floats. The rest of enemies keeps stale data.
        System.arraycopy(values, SLOT_ENEMIES, enemies, 0, enemyCount * 4);
        return true;
    }

    /** Reads the native table into `out` (SLOT_COUNT floats), returning its frame, or a negative value. */
    private static native int nativeRead(float[] out);
}
