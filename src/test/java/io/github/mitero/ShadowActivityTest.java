/*
 * Tests the activity's display and storage handling under Robolectric: the window flag and
 * refresh-rate mode it sets on start, which display changes make it report the rate again, and how
 * it checks and asks for all-files access.
 */
package io.github.mitero;

import static io.github.mitero.TestGame.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowActivityTest {

    /**
     * Counts log lines under the activity's tag that start with "Display refresh rate"; each
     * stands for one report of the rate.
     */
    private static long rateReports() {
        return ShadowLog.getLogsForTag("ShadowRecomp").stream()
                .filter(item -> item.msg.startsWith("Display refresh rate")).count();
    }

    @Test
    public void startKeepsTheScreenOnAndAsksForTheFastestModeAtItsResolution() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int h = current.getPhysicalHeight();
        // At the current resolution there are modes at 90 Hz and twice at 120 Hz, and a 144 Hz
        // mode is 100 px wider; the expected pick is 12, passing over the wider faster mode and
        // taking 12 rather than the equal 13.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(current.getModeId(), w, h, current.getRefreshRate()),
                new Display.Mode(11, w, h, 90f),
                new Display.Mode(12, w, h, 120f),
                new Display.Mode(13, w, h, 120f),
                new Display.Mode(14, w + 100, h, 144f));

        ShadowActivity activity = Robolectric.buildActivity(ShadowActivity.class).setup().get();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(12, params.preferredDisplayModeId);
        // Logged only once the native stand-in took the rate.
        assertEquals(1, rateReports());
    }

    @Test
    public void onlyChangesOfTheDefaultDisplayReportTheRateAgain() {
        // A second display, whose changes must not count as changes of the default one.
        int other = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        Robolectric.buildActivity(ShadowActivity.class).setup();

        ShadowDisplayManager.changeDisplay(other, "w600dp-h400dp");
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the single report from start.
        assertEquals(1, rateReports());

        // Changing the default display reports the rate a second time.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "land");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rateReports());
    }

    @Test
    public void allFilesAccessFollowsTheSystemSwitch() {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        int uid = app().getApplicationInfo().uid;
        // Access is read with an external storage dir in place and the app op set for this app's
        // uid and package.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        assertTrue(ShadowActivity.hasAllFilesAccess());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(ShadowActivity.hasAllFilesAccess());
    }

    @Test
    public void requestOpensTheAppsOwnSettingsPageOrElseTheGeneralList() {
        ActivityController<ShadowActivity> controller = Robolectric.buildActivity(ShadowActivity.class).setup();

        ShadowActivity.requestAllFilesAccess();
        // The looper is idled so any start the request queued has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        assertEquals("package:io.github.mitero", page.getDataString());

        // Only the general list is there.
        shadowOf(app()).checkActivities(true);
        // With activity checks on, only resolvable activities start, and only the general list is
        // registered, so the request falls back to it.
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("android.settings", "AllFilesAccess"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), list);
        ShadowActivity.requestAllFilesAccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app()).getNextStartedActivity().getAction());

        // No live activity: nothing to start it from.
        controller.pause().stop().destroy();
        // The looper is idled here too, so an empty result means nothing was started at all.
        ShadowActivity.requestAllFilesAccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
