/*
 * Tests the DeviceBuild plugin's build-info answer and its opening of a firmware-update app, which
 * happens only when that app is installed. It also tests UpdateFirmwareActivity's hand-off to that
 * app, and exitApp's move to the background, process kill and JVM exit. installFirmwareApp
 * registers the firmware activity in the package manager shadow so that an intent for it resolves.
 * nextStarted takes the next activity start recorded by the application shadow.
 */
package cordova.plugin.devicebuild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.dravalor.scaffolder.Host;

import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceBuildTest {
    private static final ComponentName FIRMWARE =
            new ComponentName("com.adups.fota", "com.adups.fota.GoogleOtaClient");
    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity.
     */
    private final Host host = new Host();

    private static void installFirmwareApp() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(FIRMWARE);
        // The MAIN filter makes the activity resolve like an ordinary app entry point.
        packages.addIntentFilterForActivity(FIRMWARE, new IntentFilter(Intent.ACTION_MAIN));
    }

    private static Intent nextStarted() {
        // Returns null when nothing was started, and removes the intent it returns, so each call
        // sees one new start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void getDeviceBuildInfoAnswersTheDisplay() throws Exception {
        // DISPLAY is a static final field, so the test sets it by reflection.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "FW-2.1.7");
        JSONObject info = new JSONObject(host.call("DeviceBuild", "getDeviceBuildInfo").text());
        assertEquals("FW-2.1.7", info.getString("display"));
        // The test expects reboot to be refused, with execute returning false.
        assertFalse(host.call("DeviceBuild", "reboot").returned);
    }

    @Test
    public void updateFirmwareOpensTheFirmwareAppOnlyWhenInstalled() throws Exception {
        // Without the app installed the action still returns true, but starts nothing.
        assertTrue(host.call("DeviceBuild", "updateFirmware").returned);
        assertNull(nextStarted());

        installFirmwareApp();
        host.call("DeviceBuild", "updateFirmware");
        Intent started = nextStarted();
        assertEquals(FIRMWARE, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateFirmwareActivityOpensTheFirmwareScreenAndFinishes() {
        installFirmwareApp();
        Activity activity = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
        assertEquals(FIRMWARE, shadowOf(activity).getNextStartedActivity().getComponent());
        // The activity must finish right after starting the firmware screen.
        assertTrue(activity.isFinishing());
    }

    /** Turns System.exit into an exception that carries the status, so that the test JVM goes on. */
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitAppMovesBackKillsAndExitsWithOne() throws Exception {
        SecurityManager before = System.getSecurityManager();
        // checkPermission is left empty so every other check passes; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            host.call("DeviceBuild", "exitApp");
            // Reaching this line means System.exit was never called.
            fail("exitApp returned");
        } catch (Exit exit) {
            assertEquals(1, exit.status);
        } finally {
            // The earlier manager is restored even when an assertion fails, so later tests do not
            // run under this one.
            System.setSecurityManager(before);
        }
        // The move to the background and the process kill are both seen after exit threw, so they
        // happen before the exit call.
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
