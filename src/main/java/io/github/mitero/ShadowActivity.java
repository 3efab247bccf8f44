/*
 * Runs the game as an SDL activity. Before SDL starts, it sets an environment variable naming the
 * app's native library directory. It then keeps the screen on, asks for the fastest display mode
 * at the current resolution, and reports the resulting refresh rate to native code, once at
 * start-up and again whenever the default display changes. A BottomScreen is created last and
 * follows the activity's start and stop calls. Static helpers, reached through SDL's singleton
 * activity, check and request shared-storage access from any thread.
 */
package io.github.mitero;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

public class ShadowActivity extends SDLActivity {
    /**
     * Reports the default display's refresh rate to native code (via {@link #nativeSetRefreshRate}) whenever that display changes.
     */
    private final DisplayManager.DisplayListener refreshRateListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int id) {
        }

        @Override
        public void onDisplayRemoved(int id) {
        }

        @Override
        public void onDisplayChanged(int id) {
            // Changes to other displays are ignored, so only the default display's rate ever
            // reaches native code.
            if (id == Display.DEFAULT_DISPLAY)
                ShadowActivity.this.reportRefreshRate();
        }
    };

    private BottomScreen bottomScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolve (and create) the app's external files directory before SDL starts.
        getExternalFilesDir(null);

        // Expose the APK's native-lib directory to the game; overwrite=true replaces any stale value.
        try {
            // This runs before super.onCreate so the variable is already in the process
            // environment when SDL loads the native libraries. A failure is only logged and
            // start-up continues.
            Os.setenv("SHADOW_NATIVE_LIB_DIR", this.getApplicationInfo().nativeLibraryDir, true);
        } catch (ErrnoException e) {
            Log.w("ShadowRecomp", "Could not set SHADOW_NATIVE_LIB_DIR", e);
        }

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The request may take effect later; the listener registered below reports the new rate
        // when it does.
        this.requestFastestDisplayMode();

        // Watches for display changes and tells the game the rate it actually got.
        getSystemService(DisplayManager.class)
                .registerDisplayListener(this.refreshRateListener, new Handler(Looper.getMainLooper()));

        // The listener only fires on later changes, so the starting rate is sent here once.
        this.reportRefreshRate();

        // The null checks in onStart and onStop cover any lifecycle call that arrives before this
        // assignment.
        this.bottomScreen = new BottomScreen(this);
    }

    /**
     * Asks for the highest-refresh display mode at the current mode's resolution.
     */
    private void requestFastestDisplayMode() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();

        // Starting from the current mode keeps it when nothing at the same resolution is faster,
        // and the strict > keeps the earlier of equally fast modes. Example: current 1080x2400 at
        // 60 Hz, with 90 and 120 Hz at 1080x2400 and 144 Hz at 720x1600, selects the 120 Hz mode.
        Display.Mode fastest = current;
        for (Display.Mode mode : display.getSupportedModes()) {
            /* Only modes at the same resolution as the current one. */
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && mode.getRefreshRate() > fastest.getRefreshRate()) {
                fastest = mode;
            }
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // This is only a preference for this window; the rate actually in use is what
        // reportRefreshRate reads.
        params.preferredDisplayModeId = fastest.getModeId();
        getWindow().setAttributes(params);

        Log.i("ShadowRecomp", "Requested display mode " + fastest.getModeId() +
                " (" + fastest.getRefreshRate() + " Hz)");
    }

    /** Reads the display's current refresh rate and hands it to native code. No-op if unavailable. */
    private void reportRefreshRate() {
        float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
        try {
            nativeSetRefreshRate(hz);
            Log.i("ShadowRecomp", "Display refresh rate " + hz + " Hz");
        } catch (UnsatisfiedLinkError ignored) {
            /* Native library not loaded yet. */
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the listener, which refers to this activity, gets no
        // callbacks after teardown.
        getSystemService(DisplayManager.class).unregisterDisplayListener(this.refreshRateListener);
        super.onDestroy();
    }

    /**
     * Forwarded to the bottom screen so it tracks this activity's life cycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.bottomScreen != null)
            this.bottomScreen.onStart();
    }

    @Override
    protected void onStop() {
        // The bottom screen stops before the activity's own onStop, the reverse of the order in
        // onStart.
        if (this.bottomScreen != null)
            this.bottomScreen.onStop();
        super.onStop();
    }

    // ------------------------------------------------------------------ permissions

    /**
     * True once the game is allowed to read shared storage.
     *
     * Before Android 11 (API 30) this is the runtime READ_EXTERNAL_STORAGE grant; from Android 11 it is the "All files access" special-access switch.
     */
    public static boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Below Android 11 the check needs a Context, so it returns false while SDL's singleton
        // activity isn't set.
        SDLActivity activity = SDLActivity.mSingleton;
        return activity != null && activity.checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system screen where the user grants the game access to its data (fire-and-forget).
     *
     * On Android 11+ this is the app's "All files access" settings page, falling back to the global list if that page is missing; earlier versions get the runtime permission prompt. The result is not returned: {@link #hasAllFilesAccess()} is simply checked again later.
     */
    public static void requestAllFilesAccess() {
        final SDLActivity activity = SDLActivity.mSingleton;
        // With no live SDL activity there is nothing to start the request from, so the call
        // silently does nothing.
        if (activity == null) {
            return;
        }
        // Posted to the UI thread so this static method can be called from any thread.
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The general list opens without a package, so the user has to find the app in
                    // it.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            } else {
                activity.requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        });
    }

    // ------------------------------------------------------------------ native boundary

    /** Hands the display's current refresh rate, in Hz, to native code. */
    private static native void nativeSetRefreshRate(float hz);

    // ------------------------------------------------------------------ SDLActivity customisation

    /**
     * Libraries to load, in this order.
     */
    @Override
    protected String[] getLibraries() {
        // The shared C++ runtime comes first so it is loaded before libraries that link against
        // it; SDL treats the last entry as the main library.
        return new String[]{
                "c++_shared",
                "dxcompiler",
                "main",
        };
    }

    /**
     * The entry point is exported as plain {@code main}.
     */
    @Override
    protected String getMainFunction() {
        // SDL looks this symbol up in the main library in place of its usual SDL_main.
        return "main";
    }
}
