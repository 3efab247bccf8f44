/*
 * Stand-in for SDL's Java activity, which no package registry serves. It holds only what
 * ShadowActivity uses: the singleton, the library list and the main function's name. It loads the
 * libraries but does not run the game's main function; the game is not part of this project.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The live activity, or null when none is alive. */
    public static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        String[] libraries = getLibraries();
        for (String library : libraries) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "Can't load library " + library + ": " + e.getMessage());
            }
        }
        Log.i(TAG, "Main function " + getMainFunction() + " of library "
                + libraries[libraries.length - 1] + " is not run by this stand-in");
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }

    /** Libraries to load, in order; the last one holds the main function. */
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    /** Name of the main function in the last library. */
    protected String getMainFunction() {
        return "SDL_main";
    }
}
