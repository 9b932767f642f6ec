/*
 * Tests the LaunchApp plugin's actions: starting MainActivity as a new task, and adding or
 * clearing the window flags that turn the screen on and show the activity over the lock screen. It
 * also checks an action that does both at once and the refusal of unknown actions. lockScreenFlags
 * masks the window flags down to those two bits. assertLaunchedAsNewTask takes the next started
 * activity from the application shadow.
 */
package cordova.plugin.launchapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.dravalor.scaffolder.Host;
import com.dravalor.scaffolder.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {
    private static final int LOCK_SCREEN_FLAGS =
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    private final Host host = new Host();

    private int lockScreenFlags() {
        // Other window flags are masked off, so 0 means both lock-screen flags were cleared even
        // if the window keeps others.
        return host.activity.getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS;
    }

    private void assertLaunchedAsNewTask() {
        // getNextStartedActivity removes the intent it returns, so each check looks at one new
        // start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchAppStartsTheLaunchIntentAsNewTask() throws Exception {
        Host.Answer answer = host.call("LaunchApp", "launchApp");
        assertTrue(answer.returned);
        assertTrue(answer.ok());
        assertEquals("true", answer.text());
        assertLaunchedAsNewTask();
    }

    @Test
    public void lockScreenFlagsAreAddedThenCleared() throws Exception {
        assertEquals("true", host.call("LaunchApp", "addLockScreenFlags").text());
        assertEquals(LOCK_SCREEN_FLAGS, lockScreenFlags());
        assertEquals("true", host.call("LaunchApp", "removeLockScreenFlags").text());
        assertEquals(0, lockScreenFlags());
    }

    @Test
    public void moveAppToForegroundAddsFlagsAndLaunchesWithOneAnswer() throws Exception {
        Host.Answer answer = host.call("LaunchApp", "moveAppToForeground");
        // moveAppToForeground must answer exactly once, even though it both sets the flags and
        // launches.
        assertEquals(1, answer.results.size());
        assertEquals("true", answer.text());
        assertEquals(LOCK_SCREEN_FLAGS, lockScreenFlags());
        assertLaunchedAsNewTask();
    }

    @Test
    public void otherActionsAreRefused() throws Exception {
        Host.Answer answer = host.call("LaunchApp", "launch");
        assertFalse(answer.returned);
        // An unknown action sends no result at all, not even an error.
        assertTrue(answer.results.isEmpty());
    }
}
