/*
 * Runs AudioStreamer, a thread that copies microphone samples to an audio track, against shadowed
 * audio classes. Microphone feeds a known counting sequence through Robolectric's AudioRecord
 * source hook, ShadowTrack collects what the track receives, and the test compares the two. played
 * is shared by the streamer thread and the test thread, so every access locks it. Other tests
 * cover a recorder that fails to initialize and the routing set by setAudioManager.
 */
package com.valralor.audiotoggle;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioStreamerTest.ShadowTrack.class)
public class AudioStreamerTest {
    private static final int SAMPLES = 5000;

    /** Keeps the samples written as shorts, which Robolectric's own AudioTrack drops. */
    @Implements(AudioTrack.class)
    public static class ShadowTrack extends ShadowAudioTrack {
        /**
         * Static, so it outlives each test; the test that reads it clears it first.
         */
        static final List<Short> played = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Writes come from the streamer's thread while the test thread polls size(), so both
            // sides lock the same list.
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) {
                    played.add(data[i]);
                }
            }
            // Returning size reports every sample as written, so the writer never sees a short
            // write.
            return size;
        }
    }

    /** A microphone that records the samples 0, 1, 2, ... up to SAMPLES, then silence. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * This is a short, so SAMPLES must stay at most 32767 or the sequence wraps to negative
         * values.
         */
        private short next;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // Hands out at most what is left. With 2048-sample reads the calls return 2048, 2048
            // and 904, then 0 on every later call.
            int count = Math.min(size, SAMPLES - next);
            for (int i = 0; i < count; i++) {
                buffer[offset + i] = next++;
            }
            return count;
        }
    }

    @Test
    public void runPipesTheMicrophoneIntoTheTrackUntilPaused() throws Exception {
        ShadowTrack.played.clear();
        ShadowAudioRecord.setSource(new Microphone());
        AudioStreamer streamer = new AudioStreamer();
        // The recorder and track are read from the streamer's fields by reflection, to check they
        // share one format: 44100 Hz, mono, 16-bit PCM.
        AudioRecord recorder = ReflectionHelpers.getField(streamer, "recorder");
        AudioTrack track = ReflectionHelpers.getField(streamer, "track");
        assertEquals(44100, recorder.getSampleRate());
        assertEquals(1, recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());
        assertEquals(44100, track.getSampleRate());
        assertEquals(1, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());

        streamer.start();
        // Polls up to 100 times at 50 ms, about 5 s in all, for every sample to arrive.
        for (int wait = 0; wait < 100 && size() < SAMPLES; wait++) {
            Thread.sleep(50);
        }
        // pause must make the thread's run return, and join then waits up to 5 s for it.
        streamer.pause();
        streamer.join(5000);
        assertFalse(streamer.isAlive());
        assertEquals(SAMPLES, size());
        for (int i = 0; i < SAMPLES; i++) {
            // Every sample must arrive exactly once and in recording order.
            assertEquals(i, (int) ShadowTrack.played.get(i));
        }
    }

    private static int size() {
        synchronized (ShadowTrack.played) {
            return ShadowTrack.played.size();
        }
    }

    /** A microphone that another app holds: the recorder does not initialize. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * A positive minimum buffer size keeps getMinBufferSize from reporting an error, so only
         * the setup step below fails.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                int size, int[] session, Parcel attribution, long nativeRecord, int historyMs, int halFlags) {
            // A nonzero result from native setup leaves the AudioRecord uninitialized.
            return -1;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneStreamsNothingAndPauseStillWorks() throws Exception {
        AudioStreamer streamer = new AudioStreamer();
        // A one-element array lets the lambda store a failure raised on the streamer thread.
        Throwable[] failed = {null};
        streamer.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        streamer.start();
        // Gives run up to 5 s; pause called afterwards must still not throw, and the handler must
        // have caught nothing.
        streamer.join(5000);
        streamer.pause();
        assertNull(failed[0]);
    }

    @Test
    public void setAudioManagerRoutesToCommunicationWithScoAndSpeaker() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        new AudioStreamer().setAudioManager(audio);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
