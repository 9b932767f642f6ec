/*
 * Drives the AxiomAudioManager Cordova plugin through Host and checks its effects on Robolectric's
 * audio, vibrator, telephony and audio effect shadows. Each test starts a fresh MainActivity and
 * reads that activity's AudioManager, so routing set by the plugin shows up there. Most actions
 * are read as text through answer(), while the headset test keeps its Answer open to collect a
 * stream of keep-callback results. ShadowEffect takes over native effect setup so the
 * echo-canceller test can see which effect was made, disabled and released.
 */
package cordova.plugin.axiomaudiomanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.os.Parcel;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.dravalor.scaffolder.Host;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AxiomAudioManagerTest {
    private Host host;
    private AudioManager audio;

    @Before
    public void start() {
        // the plugin keeps its tones in static fields, which would outlive the app of an earlier test
        AxiomAudioManager.ringtone = null;
        AxiomAudioManager.ringbacktone = null;
        host = new Host();
        audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds an AudioDeviceInfo with only its type set, which is all the device tests vary.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private String answer(String action, Object... args) throws Exception {
        // Returns the first result as text, so callers compare strings such as "speaker" or
        // "true". It throws an index error if the action sent nothing.
        return host.call("AxiomAudioManager", action, args).text();
    }

    @Test
    public void setModeRoutesAudioAndGetModeAnswersIt() throws Exception {
        // execute returns true for a known mode. The steps below go speaker, bluetooth, earpiece,
        // ringtone, normal, so each switch's effect on SCO and the speakerphone shows.
        assertTrue(host.call("AxiomAudioManager", "setMode", "speaker").returned);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // getMode answers with a mode name, the same word setMode took, not an AudioManager
        // constant.
        assertEquals("speaker", answer("getMode"));

        host.call("AxiomAudioManager", "setMode", "bluetooth");
        // Going from speaker to bluetooth turns SCO on and the speakerphone off.
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());

        // leaving bluetooth turns SCO off
        host.call("AxiomAudioManager", "setMode", "earpiece");
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Ringtone and normal leave communication mode for the matching AudioManager modes.
        host.call("AxiomAudioManager", "setMode", "ringtone");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        host.call("AxiomAudioManager", "setMode", "normal");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals("normal", answer("getMode"));
    }

    @Test
    public void unknownModeOrActionIsAnError() throws Exception {
        // An unknown mode and an unknown action both make execute return false, each with its own
        // error text.
        Host.Answer mode = host.call("AxiomAudioManager", "setMode", "loud");
        assertFalse(mode.returned);
        assertEquals("Invalid audio mode", mode.text());
        assertEquals(PluginResult.Status.ERROR.ordinal(), mode.first().getStatus());

        Host.Answer action = host.call("AxiomAudioManager", "mute");
        assertFalse(action.returned);
        assertEquals("Invalid action", action.text());
    }

    @Test
    public void defaultModeIsBluetoothOnlyWithABluetoothInput() throws Exception {
        // With no input devices the default falls to earpiece and SCO stays off. Adding an A2DP
        // input switches the default to bluetooth and turns SCO on.
        assertEquals("earpiece", answer("setDefaultMode"));
        assertFalse(audio.isBluetoothScoOn());

        shadowOf(audio).setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals("bluetooth", answer("setDefaultMode"));
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void bluetoothInputsAreListedAndCounted() throws Exception {
        assertEquals("false", answer("isBluetoothConnected"));
        assertEquals("[]", answer("fetchBluetoothInputDevices"));

        // Of these three inputs only the two Bluetooth ones count, and the list keeps their input
        // order, SCO then A2DP; the built-in mic is left out.
        shadowOf(audio).setInputDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
                device(AudioDeviceInfo.TYPE_BUILTIN_MIC),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals("true", answer("isBluetoothConnected"));
        JSONArray devices = new JSONArray(answer("fetchBluetoothInputDevices"));
        assertEquals(2, devices.length());
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, devices.getJSONObject(0).getInt("type"));
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, devices.getJSONObject(1).getInt("type"));
    }

    /** Plays the default ringtone, which has media and volume here, then stops it. */
    private void playsThenStops(String tone, Supplier<Ringtone> played, int usage) throws Exception {
        // Registers the default ringtone URI with the media player shadow, 5000 ms long and with
        // no preparation delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(host.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both streams get volume 5, so whichever stream a tone plays on is not muted.
        for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_VOICE_CALL}) {
            audio.setStreamVolume(stream, 5, 0);
        }
        // Action names are built from the tone, for example playRingtone and stopRingtone.
        host.call("AxiomAudioManager", "play" + tone);
        // The supplier reads the static field only after the call, since the tone is created
        // inside the play action.
        assertTrue(played.get().isPlaying());
        // Usage tells the two tones apart: a notification ringtone versus voice communication.
        assertEquals(usage, played.get().getAudioAttributes().getUsage());
        host.call("AxiomAudioManager", "stop" + tone);
        assertFalse(played.get().isPlaying());
    }

    @Test
    public void ringtonePlaysAsRingtoneThenStops() throws Exception {
        playsThenStops("Ringtone", () -> AxiomAudioManager.ringtone, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
    }

    @Test
    public void ringbacktonePlaysAsVoiceCommunicationThenStops() throws Exception {
        playsThenStops("Ringbacktone", () -> AxiomAudioManager.ringbacktone, AudioAttributes.USAGE_VOICE_COMMUNICATION);
    }

    @Test
    public void vibratesInPulsesUntilStopped() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE));
        host.call("AxiomAudioManager", "startVibrate");
        // Trace: a 1500 ms pulse starts at 0 and is over by 2000, and a second pulse is running at
        // 2600, so pulses begin every 2500 ms.
        assertEquals(1500, vibrator.getMilliseconds());
        ShadowLooper.idleMainLooper(2000);
        assertFalse(vibrator.isVibrating());
        ShadowLooper.idleMainLooper(600);
        assertTrue(vibrator.isVibrating());

        // the running pulse ends at once, and the next one would start 2500 ms after it began
        host.call("AxiomAudioManager", "stopVibrate");
        assertFalse(vibrator.isVibrating());
        // Idling on to 5100 ms passes the 5000 ms slot of the next pulse, which must not start.
        ShadowLooper.idleMainLooper(2500);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void headsetBroadcastsReachTheKeptCallbackUntilUnregistered() throws Exception {
        // The register call's Answer stays open and collects every later broadcast result.
        Host.Answer events = host.call("AxiomAudioManager", "registerForBluetoothHeadsetBrodcast");
        // Each pair is {0 for connection state or 1 for audio state, the EXTRA_STATE value}; five
        // broadcasts go out.
        int[][] sent = {
                {0, BluetoothProfile.STATE_CONNECTED}, {1, BluetoothHeadset.STATE_AUDIO_CONNECTED},
                {1, BluetoothHeadset.STATE_AUDIO_DISCONNECTED}, {0, BluetoothProfile.STATE_DISCONNECTING},
                {0, BluetoothProfile.STATE_DISCONNECTED}};
        for (int[] event : sent) {
            String action = event[0] == 0 ? BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                    : BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED;
            host.activity.sendBroadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, event[1]));
            // Delivers each broadcast to registered receivers before the next one is sent, so
            // results keep their order.
            ShadowLooper.idleMainLooper();
        }
        // Five broadcasts give four results: DISCONNECTING sends nothing, and the other four map
        // in order to the strings below.
        assertEquals(4, events.results.size());
        String[] expected = {"bt_device_connected", "bt_audio_connected", "bt_audio_disconnected", "bt_device_disconnected"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], events.results.get(i).getStrMessage());
            // Keep-callback results leave the Answer unfinished, which is why it goes on
            // recording.
            assertTrue(events.results.get(i).getKeepCallback());
        }

        host.call("AxiomAudioManager", "unregisterForBluetoothHeadsetBrodcast");
        host.activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        // After unregistering, a new connection broadcast adds no result.
        assertEquals(4, events.results.size());
    }

    @Test
    public void endCallRunsOffHookWithoutFailing() throws Exception {
        // SDK 35 has no hidden endCall to reach: the call is asked for, and its failure is caught
        TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Both off-hook and ringing states must make endCall return true and send no result.
        for (int state : new int[] {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING}) {
            shadowOf(telephony).setCallState(state);
            Host.Answer answer = host.call("AxiomAudioManager", "endCall");
            assertTrue(answer.returned);
            assertTrue(answer.results.isEmpty());
        }
    }

    /** Sees the effects that SDK 35 sets up, which Robolectric's own shadow does not. */
    @Implements(AudioEffect.class)
    public static class ShadowEffect extends ShadowAudioEffect {
        /**
         * These are static so the test can read them once the plugin's AudioEffect is gone.
         * enabled needs no reset because native_setup sets it.
         */
        static String type;
        static boolean enabled;
        static boolean released;

        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
                String address, int[] id, Object[] desc, Parcel attribution, boolean probe) {
            // Records the requested type and starts enabled like a fresh effect; returning 0
            // reports that setup succeeded.
            ShadowEffect.type = type;
            enabled = true;
            return 0;
        }

        @Override
        @Implementation
        protected int native_setEnabled(boolean on) {
            enabled = on;
            return 0;
        }

        @Override
        @Implementation
        protected void native_release() {
            released = true;
        }
    }

    @Test
    @Config(shadows = ShadowEffect.class)
    public void disableAECTurnsOffTheRecordersEchoCanceller() throws Exception {
        // type and released would keep values from an earlier run in the same JVM, so they are
        // cleared before use.
        ShadowEffect.type = null;
        ShadowEffect.released = false;
        host.call("AxiomAudioManager", "disableAEC");
        // With no AEC registered yet, no effect is created.
        assertNull(ShadowEffect.type);

        AudioEffect.Descriptor aec = new AudioEffect.Descriptor();
        aec.type = AudioEffect.EFFECT_TYPE_AEC;
        aec.uuid = UUID.randomUUID();
        // Registers an AEC descriptor so the plugin finds an echo canceller to turn off.
        ShadowAudioEffect.addEffect(aec);
        host.call("AxiomAudioManager", "disableAEC");
        // The effect must be created as AEC, then disabled and released.
        assertEquals(AudioEffect.EFFECT_TYPE_AEC.toString(), ShadowEffect.type);
        assertFalse(ShadowEffect.enabled);
        assertTrue(ShadowEffect.released);
    }
}
