package com.valralor.audiotoggle;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioStreamer extends Thread{


    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int sampleRate = 44100;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int mode = AudioTrack.MODE_STREAM;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int channelConfigIn = AudioFormat.CHANNEL_IN_MONO;
    private int channelConfigOut = AudioFormat.CHANNEL_OUT_MONO;
    private int recordSize,trackSize;

    private AudioRecord recorder;
    private AudioTrack track;

    public AudioStreamer(){
        System.out.println("New code!");
        // The minimum sizes must be queried with the same rate, channel mask and encoding later
        // passed to the constructors.
        recordSize= AudioRecord.getMinBufferSize(sampleRate,channelConfigIn,audioFormat);
        System.out.println("recordSize: " + recordSize);
        trackSize = AudioTrack.getMinBufferSize(sampleRate,channelConfigOut,audioFormat);
        System.out.println("trackSize: " + trackSize);
        recorder = new AudioRecord(audioSource,sampleRate,channelConfigIn,audioFormat,recordSize);
        // The track is built only after the recorder initialized, so if the recorder fails, track
        // stays null.
        if (recorder.getState()==AudioRecord.STATE_INITIALIZED){
            track = new AudioTrack(streamType,sampleRate,channelConfigOut,audioFormat,trackSize,mode);
            if (track.getState()==AudioTrack.STATE_INITIALIZED){
                System.out.println("Record and Track initialized");
            } else{
                System.out.println("Track != init");
            }
        } else {
            System.out.println("Recorder != init");
        }
    }

    @Override
    public void run() {

        // Returns at once unless both objects initialized in the constructor. The copy loop ends once
        // pause(), called from another thread, stops the recorder or pauses the track.
        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED)
            return;
        recorder.startRecording();
        track.play();

        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            System.out.println("Recorder and track playing");
        else
            System.out.println("Track and recorder != PLAYING");

        short[] buffer = new short[recordSize];
        int audioLenght;

        // pipe recorded samples straight into the track while both are active
        while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // read blocks until samples arrive. write forwards exactly the count read, so a short
            // read is not padded.
            audioLenght = recorder.read(buffer, 0, recordSize);
            track.write (buffer,0,audioLenght);
        }
    }

    public void setAudioManager(AudioManager audioManager) {
        // Communication mode is set before SCO routing, and SCO is started only when A2DP reports
        // on.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(true);
        audioManager.setSpeakerphoneOn(true);
        System.out.println("bluetoothScoOn: " + audioManager.isBluetoothScoOn() + ", bluetoothA2DP: " + audioManager.isBluetoothA2dpOn() + ", speakerPhone: " +audioManager.isSpeakerphoneOn());

        if(audioManager.isBluetoothA2dpOn()) {
            audioManager.startBluetoothSco();
            System.out.println("BtSco started");
        }
    }

    public void pause() {
        // Without a track the recorder never started, so there is nothing to stop.
        if (track == null)
            return;
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.pause();
            // flush only takes effect on a paused or stopped track, so it follows pause() to drop
            // queued samples instead of playing them on resume.
            track.flush();
        }
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED && recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
            System.out.println("Stopped");
    }
}
