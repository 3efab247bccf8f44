package io.github.mitero;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Drives the game's secondary display: a {@link Presentation} shown on whichever
 * presentation-class display the OS attached (the bottom screen of a dual-screen
 * handheld), or kept hidden when none is available (a single-display phone).
 *
 * <p>Hot-plug is handled through {@link DisplayManager.DisplayListener}: the
 * presentation is created when a suitable display appears and torn down when it
 * disappears.</p>
 *
 * <p>Lifecycle: {@link #onStart()} attaches to the display manager and shows the
 * presentation if a display is present; {@link #onStop()} hides it and detaches.
 * All calls are expected on the main (UI) thread, which is also the listener
 * thread.</p>
 */
final class BottomScreen implements DisplayManager.DisplayListener {
    private static final String TAG = "ShadowRecomp-Bottom";

    private final Activity activity;
    private final DisplayManager displayManager;

    /**
     * Gates update(): while false, update() finds no display and only dismisses.
     */
    private boolean started;
    private BottomPresentation presentation;

    BottomScreen(Activity activity) {
        this.activity = activity;
        this.displayManager = (DisplayManager) activity.getSystemService(
                Context.DISPLAY_SERVICE);
    }

    /**
     * Begin observing displays and show the bottom screen if one is connected.
     * Called when the activity becomes visible.
     */
    void onStart() {
        // Set before registering so that the update() below, and any event that follows, look for
        // a display.
        started = true;
        // Register on the main looper: the activity's lifecycle and the listener
        // callbacks then run on the same thread.
        displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        update();
    }

    /**
     * Stop observing displays and hide the bottom screen. Called when the
     * activity loses visibility.
     */
    void onStop() {
        // Cleared first so that a display event still queued on the main looper after
        // unregistering finds no display and cannot show the presentation again.
        started = false;
        displayManager.unregisterDisplayListener(this);
        dismiss();
    }

    /**
     * Find a display fit to act as the presentation host, or {@code null} when no
     * bottom screen is currently connected (the single-display case).
     */
    private Display findBottomDisplay() {
        // Id of the display the activity itself is on; findBottomDisplay never returns that
        // display.
        final int ownDisplayId =
                activity.getWindowManager().getDefaultDisplay().getDisplayId();

        Display[] presentationDisplays = displayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display candidate : presentationDisplays) {
            if (candidate.getDisplayId() == ownDisplayId) {
                // Never use the activity's own display as the bottom screen.
                continue;
            }
            if (!candidate.isValid()) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    /**
     * Reconcile the presentation with the current set of displays: create one if a
     * bottom display is present, destroy the existing one if its display vanished.
     */
    private void update() {
        // Display objects are compared by reference below, so any time this returns a different
        // Display instance, the presentation is dismissed and created again.
        Display bottom = started ? findBottomDisplay() : null;

        // Drop a presentation whose display is gone or has changed.
        if (presentation != null
                && (bottom == null || presentation.getDisplay() != bottom)) {
            dismiss();
        }

        // Also reached right after a dismiss above, which swaps the presentation onto the new
        // display.
        if (bottom != null && presentation == null) {
            presentation = new BottomPresentation(activity, bottom);
            try {
                presentation.show();
                Log.i(TAG, "Showing the bottom screen on display "
                        + bottom.getDisplayId() + " (" + bottom.getName() + ")");
            } catch (WindowManager.InvalidDisplayException e) {
                // The display went away between findBottomDisplay() and show();
                // leave presentation null so a later display event retries.
                Log.w(TAG, "Bottom display went away", e);
                presentation = null;
            }
        }
    }

    /**
     * Does nothing when no presentation is showing, so onStop() and update() may both call it.
     */
    private void dismiss() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    // --- DisplayListener --------------------------------------------------

    @Override
    public void onDisplayAdded(int displayId) {
        // The display id is ignored: update() scans all presentation displays again, so every
        // event gives the same result.
        update();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        update();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        update();
    }

    /**
     * The presentation for the bottom screen, hosting a {@link BottomScreenView}.
     */
    private static final class BottomPresentation extends Presentation {
        /**
         * The display must be a presentation-category display other than the activity's own, as
         * chosen by findBottomDisplay().
         */
        BottomPresentation(Context outerContext, Display display) {
            super(outerContext, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // KEEP_SCREEN_ON + NOT_FOCUSABLE: the bottom panel stays awake and
            // does not take input focus.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // getContext() here is the Presentation's context, which is bound to the bottom
            // display.
            setContentView(new BottomScreenView(getContext()));
        }
    }

}
