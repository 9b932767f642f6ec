/*
 * Exposes device audio routing, ringing, vibration and Bluetooth headset events to a JavaScript
 * layer through Cordova actions. execute matches each action string, stores the caller's
 * CallbackContext in a field, and calls a private method that replies through that field. setMode
 * is the hub for routing: it sets the AudioManager mode, speakerphone and Bluetooth SCO, and
 * records the chosen mode in static selectedAudioMode, which getMode returns. Bluetooth presence
 * is judged from the input device list, while headset connection events go to a separately held
 * callback that is kept open across results. The ringtone, ringback tone and vibration flag are
 * static, so every plugin instance shares them.
 */
package cordova.plugin.axiomaudiomanager;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AxiomAudioManager extends CordovaPlugin {

	private static final String TAG = "AxiomAudioManager";

	/**
	 * Mode strings accepted by setMode; any other string makes it return false.
	 */
	public static final String AUDIO_MODE_SPEAKER = "speaker";
    public static final String AUDIO_MODE_EARPIECE = "earpiece";
    public static final String AUDIO_MODE_BLUETOOTH = "bluetooth";
    public static final String AUDIO_MODE_NORMAL = "normal";
	public static final String AUDIO_MODE_RINGTONE = "ringtone";

	/**
	 * Event strings sent to the headset broadcast callback when a connection or audio state
	 * changes.
	 */
	public static final String BT_DEVICE_CONNECTED = "bt_device_connected";
	public static final String BT_DEVICE_DISCONNECTED = "bt_device_disconnected";
	public static final String BT_AUDIO_CONNECTED =  "bt_audio_connected";
	public static final String BT_AUDIO_DISCONNECTED =  "bt_audio_disconnected";


	/**
	 * Action names that execute compares exactly, so the JavaScript side must send these strings
	 * unchanged.
	 */
	public static final String ACTION_SET_DEFAULT_AUDIO_MODE = "setDefaultMode";
	public static final String ACTION_GET_AUDIO_MODE = "getMode";
	public static final String ACTION_SET_AUDIO_MODE = "setMode";
	public static final String ACTION_PLAY_RINGTONE = "playRingtone";
	public static final String ACTION_STOP_RINGTONE = "stopRingtone";
	public static final String ACTION_START_VIBRATE = "startVibrate";
	public static final String ACTION_STOP_VIBRATE = "stopVibrate";
	public static final String ACTION_PLAY_RINGBACKTONE = "playRingbacktone";
	public static final String ACTION_STOP_RINGBACKTONE = "stopRingbacktone";
	public static final String ACTION_FETCH_BT_INPUT_AUDIO_DEVICES = "fetchBluetoothInputDevices";
	public static final String ACTION_IS_BLUETOOTH_CONNECTED = "isBluetoothConnected";
	public static final String ACTION_REGISTER_FOR_BT_HEADSET_BROADCAST = "registerForBluetoothHeadsetBrodcast";
	public static final String ACTION_UNREGISTER_FOR_BT_HEADSET_BROADCAST = "unregisterForBluetoothHeadsetBrodcast";
	public static final String ACTION_ENDCALL = "endCall";
	public static final String ACTION_DISABLE_AEC = "disableAEC";

	/**
	 * Checked by vibrateDevice on each repeat; stopVibrate clears it so the next scheduled run
	 * does not vibrate or reschedule.
	 */
	public static boolean isVibrating = false;

	/**
	 * Created on first play and reused after that, so a later stop call reaches the same Ringtone
	 * object that is playing.
	 */
	public static Ringtone ringtone = null;
	public static Ringtone ringbacktone = null;

	private Context mContext = null;
	private ContentResolver mContentResolver;



	/**
	 * Overwritten on every execute call, so each method replies to the most recent caller.
	 */
	public CallbackContext callbackContext = null;
	/**
	 * Held apart from callbackContext so headset events keep reaching the caller that registered,
	 * even after other actions replace callbackContext.
	 */
	private CallbackContext onBluetoothHeadsetBroadcastCallbackContext = null;

	/**
	 * Set together with the thread by startObservingVolumeChanges; a non-null thread is the test
	 * for whether observation is active.
	 */
	private ContentObserver mSettingsObserver = null;
    private HandlerThread mSettingsObserverThread = null;

	private BroadcastReceiver mBluetoothScoReceiver;
	private BroadcastReceiver mBluetoothHeadsetReceiver;



    /**
     * Assigned by setMode before the mode is checked, so it holds whatever string setMode last
     * received.
     */
    public static String selectedAudioMode = "";
	/**
	 * Set to true by setDefaultMode when a Bluetooth input device is listed.
	 */
	public static boolean isBluetoothModeOn = false;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// This context is later used for the content resolver and for registering and
		// unregistering the headset receiver.
		mContext = webView.getContext();
        mContentResolver = mContext.getContentResolver();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		// Stored before dispatch because the called methods take no callback argument and reply
		// through this field.
		this.callbackContext = callbackContext;
		if (action.equals(ACTION_SET_DEFAULT_AUDIO_MODE)) {
			setDefaultMode();
		} else if (action.equals(ACTION_GET_AUDIO_MODE)) {
            getMode();
		} else if (action.equals(ACTION_SET_AUDIO_MODE)) {
			// getString throws JSONException when no first argument is given, and that exception
			// leaves execute.
			boolean isValid =  setMode(args.getString(0));
            if(!isValid){
				callbackContext.error("Invalid audio mode");
				result = false;
			}
		} else if (action.equals(ACTION_PLAY_RINGTONE)) {
			playRingtone();
		} else if (action.equals(ACTION_STOP_RINGTONE)) {
			stopRingtone();
		} else if (action.equals(ACTION_START_VIBRATE)) {
			startVibrate();
		} else if (action.equals(ACTION_STOP_VIBRATE)) {
			stopVibrate();
		} else if (action.equals(ACTION_PLAY_RINGBACKTONE)) {
			playRingbacktone();
		} else if (action.equals(ACTION_STOP_RINGBACKTONE)) {
			stopRingbacktone();
		} else if (action.equals(ACTION_FETCH_BT_INPUT_AUDIO_DEVICES)) {
			fetchBluetoothInputAudioDevices();
		} else if (action.equals(ACTION_IS_BLUETOOTH_CONNECTED)) {
			 // Replies with a boolean: true when at least one Bluetooth SCO or A2DP input device
			 // is listed.
			 this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasBluetoothDeviceConnected()));
		} else if (action.equals(ACTION_REGISTER_FOR_BT_HEADSET_BROADCAST)) {
			registerForBluetoothHeadsetIntentBroadcast();
		}  else if (action.equals(ACTION_UNREGISTER_FOR_BT_HEADSET_BROADCAST)) {
			unregisterForBluetoothHeadsetIntentBroadcast();
		} else if (action.equals(ACTION_ENDCALL)) {
			endCall();
		} else if (action.equals(ACTION_DISABLE_AEC)) {
			disableAEC();
		}
		 else {
			// An unmatched action sends an error and returns false.
			callbackContext.error("Invalid action");
			result = false;
		}
		// True means the action was matched; the ringtone, ringback, vibrate, register and endCall
		// actions send no result through the callback.
		return result;
	}

	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * Prefers Bluetooth when any Bluetooth input is listed, otherwise the earpiece; for example,
	 * with a headset reported as an SCO input the caller receives "bluetooth", and with none it
	 * receives "earpiece".
	 */
	private void setDefaultMode(){
		if(hasBluetoothDeviceConnected()){
			isBluetoothModeOn = true;
			setMode(AUDIO_MODE_BLUETOOTH);
		} else {
			setMode(AUDIO_MODE_EARPIECE);
		}
		Log.d(TAG, "\tSet Default Mode to: " + selectedAudioMode);
		callbackContext.success(selectedAudioMode);
    }

    private void getMode(){
        callbackContext.success(selectedAudioMode);
    }


	/**
	 * Returns false only for an unknown mode string, which execute turns into an error; every
	 * known mode changes the AudioManager state at once.
	 */
	private boolean setMode(String mode) {
		boolean result = true;
		AudioManager audioManager = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		selectedAudioMode = mode;

		// Any mode other than Bluetooth first tears down an active SCO link so call audio leaves
		// the headset before the new route is set.
		if(!mode.equals(AUDIO_MODE_BLUETOOTH) && audioManager.isBluetoothScoOn()){
            audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
		if (mode.equals(AUDIO_MODE_EARPIECE)) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
			disableAEC();
		} else if (mode.equals(AUDIO_MODE_SPEAKER)) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(true);
			disableAEC();
		} else if (mode.equals(AUDIO_MODE_BLUETOOTH)) {
			// SCO is started only when it is not already on, so choosing Bluetooth twice does not
			// start it again.
			if(!audioManager.isBluetoothScoOn()){
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
			}			
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
			disableAEC();
		} else if(mode.equals(AUDIO_MODE_RINGTONE)) {
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(false);
		} else if(mode.equals(AUDIO_MODE_NORMAL)) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Opens a short-lived recorder on the voice communication source at 16000 Hz, mono, 16-bit,
	 * attaches an echo canceler to its audio session, disables it, then releases both; it returns
	 * early when the buffer size or recorder setup fails.
	 */
	private void disableAEC(){
		Log.d(TAG, "calling disableAEC");
		int audioSource  = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	    int sampleFreq = 16000;
	    int numChannels = 1;
	    int numBytesPerSample = 2;
	    // With numChannels 1 and numBytesPerSample 2 these resolve to CHANNEL_IN_MONO and
	    // ENCODING_PCM_16BIT.
	    int channelConfig =  (numChannels == 1) ?
	                                         AudioFormat.CHANNEL_IN_MONO :
	                                         AudioFormat.CHANNEL_IN_STEREO;
        int  audioFormat = (numBytesPerSample == 2) ?
        								 AudioFormat.ENCODING_PCM_16BIT :
        								 AudioFormat.ENCODING_PCM_8BIT;

		int bufSize = AudioRecord.getMinBufferSize(sampleFreq,channelConfig,audioFormat);
		// getMinBufferSize reports failure through these negative codes, so no recorder is built
		// when the format is not supported.
		if (bufSize == AudioRecord.ERROR_BAD_VALUE ||  bufSize == AudioRecord.ERROR) {
			return;
		}

		AudioRecord audioInRecord = new AudioRecord(audioSource , sampleFreq, channelConfig,audioFormat, bufSize);

		// A recorder that failed to initialize still holds resources, so it is released before
		// returning.
		if (audioInRecord .getState() == AudioRecord.STATE_UNINITIALIZED) {
	      audioInRecord.release();
	      return;
	    }

		boolean isAECAvailable = AcousticEchoCanceler.isAvailable();
		if (isAECAvailable) {
	      // create can return null; then nothing is disabled and only a log line is written.
	      AcousticEchoCanceler instance = AcousticEchoCanceler.create(audioInRecord.getAudioSessionId());
	      if (instance != null) {
	        instance.setEnabled(false);
	        instance.release();
			Log.d(TAG, "AEC available and try to disable AEC");
		  } else {
            Log.d(TAG, "AEC disabled");
          }
			
	    }     
		// Reached on every path past the initialization check, so the recorder is always released
		// here.
		audioInRecord.release();
	}

	/**
	 * Plays the default ringtone URI as a ringback, tagged for voice communication so it follows
	 * the call audio route instead of the ring stream.
	 */
	private void playRingbacktone(){
        Context context = cordova.getActivity().getApplicationContext();
        if(ringbacktone == null){
            Uri ringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringbacktone = RingtoneManager.getRingtone(context, ringtoneuri);
        }
        // AudioAttributes exist from API 21; older devices select the voice call stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes aa = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
            ringbacktone.setAudioAttributes(aa);
        } else{
            ringbacktone.setStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        ringbacktone.play();
    }

	private void stopRingbacktone(){
        if(ringbacktone != null){
            ringbacktone.stop();
        }
    }
	
	/**
	 * Creates a background thread so onChange runs off the main thread, then watches
	 * Settings.System and its descendants, logging the ring stream volume on each change; the null
	 * check makes repeat calls do nothing.
	 */
	private void startObservingVolumeChanges(){
		if (mSettingsObserverThread == null) {
			mSettingsObserverThread = new HandlerThread("SettingsObserver");
			mSettingsObserverThread.start();
	
			final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			mSettingsObserver = new ContentObserver(new Handler(mSettingsObserverThread.getLooper())) {
                @Override
                public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					int ringtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					Log.d(TAG, "\tRingtone Volume Changed: "+ ringtoneVolume);
				}
			};

			mContentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);
		}	
	}

	/**
	 * The observer is unregistered before the thread quits so no change is posted to a stopped
	 * looper; join waits for the thread to end and an interruption is ignored.
	 */
	private void stopObservingVolumeChanges(){
		if (mSettingsObserverThread != null) {
			mContentResolver.unregisterContentObserver(mSettingsObserver);
            mSettingsObserver = null;

			mSettingsObserverThread.quit();
			try {
				mSettingsObserverThread.join();
			} catch (InterruptedException ex) {

            }
			mSettingsObserverThread = null;
		}
	}

	/**
	 * Same pattern as playRingbacktone but tagged as a notification ringtone, or STREAM_RING
	 * before API 21, so it plays on the ring stream.
	 */
	private void playRingtone(){
		Context context = cordova.getActivity().getApplicationContext();
		if(ringtone == null){
			Uri ringtoneuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtone = RingtoneManager.getRingtone(context, ringtoneuri);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes aa = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			ringtone.setAudioAttributes(aa);
		} else {
			ringtone.setStreamType(AudioManager.STREAM_RING);
		}
		ringtone.play();
	}

	private void stopRingtone(){
		if(ringtone != null){
			ringtone.stop();
		}
	}

	/**
	 * Vibrates for 1500 ms and reschedules itself 2500 ms later, giving a cycle of 1.5 s on and 1
	 * s off while isVibrating stays true; the Handler posts to the looper of the calling thread.
	 */
	private void vibrateDevice(){
		if(isVibrating){
			Context context = cordova.getActivity().getApplicationContext();
			((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1500);
			// Repeat the vibration while vibrating is on
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					vibrateDevice();
				}
			}, 2500);
		}
	}

	private void startVibrate(){
		isVibrating = true;
		vibrateDevice();
    }

	/**
	 * cancel stops the current pulse, and clearing the flag makes the pending run return without
	 * rescheduling.
	 */
	private void stopVibrate(){
		Context context = cordova.getActivity().getApplicationContext();
		((Vibrator )context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		isVibrating = false;
	}

	/**
	 * AudioManager.getDevices needs API 23; type is a GET_DEVICES_* flag, not a device type.
	 */
	private AudioDeviceInfo[] getAudioDevicesForMode(int type) {
		AudioManager audioManager = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo[] devices = audioManager.getDevices(type);
		return devices;
	}

	/**
	 * Keeps only SCO and A2DP entries from the input list, in the order the system returns them.
	 */
	private AudioDeviceInfo[] getBluetoothInputAudioDevices(){
		AudioDeviceInfo[] devices = getAudioDevicesForMode(AudioManager.GET_DEVICES_INPUTS);
		ArrayList<AudioDeviceInfo> bluetoothDeviceList = new ArrayList<AudioDeviceInfo>();

		for(AudioDeviceInfo device: devices){
			if(device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
				bluetoothDeviceList.add(device);
			}
		}
		return bluetoothDeviceList.toArray(new AudioDeviceInfo[bluetoothDeviceList.size()]);
	}

	/**
	 * Counts only input devices, so a Bluetooth device that is connected only as an output does
	 * not make this true.
	 */
	private boolean hasBluetoothDeviceConnected(){
		boolean result = getBluetoothInputAudioDevices().length > 0;
		return result;
	}

	/**
	 * Replies with a JSON array of objects holding the product name as label and the numeric
	 * AudioDeviceInfo type; an empty array means no Bluetooth inputs, and any exception becomes an
	 * error reply.
	 */
	private void fetchBluetoothInputAudioDevices() {
		try {
			AudioDeviceInfo[] btdevices = getBluetoothInputAudioDevices();
			JSONArray deviceList = new JSONArray();
	
			for(AudioDeviceInfo device: btdevices){
				if(device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
					JSONObject json = new JSONObject();
					json.put("label", device.getProductName());
					json.put("type", device.getType());
					deviceList.put(json);
				}
			}
			callbackContext.success(deviceList);
		} catch (Exception e){
			callbackContext.error("Exception occurred: ".concat(e.getMessage()));
		}
	}

	
	/**
	 * Falls back to the earpiece only while SCO is still on; otherwise the current route is left
	 * alone.
	 */
	private void handleBluetoothDisconnected(){
		AudioManager audioManager = (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
		Log.d(TAG, "\thandleBluetoothDisconnected");
		Log.d(TAG, "\tselectedAudioMode: "+ selectedAudioMode);
		if(audioManager.isBluetoothScoOn()){
			Log.d(TAG, "\tSet EARPIECE Mode:");
			setMode(AUDIO_MODE_EARPIECE);
		}
	}

	/**
	 * keepCallback is set so the JavaScript callback stays registered and can receive further
	 * events.
	 */
	private void triggerBluetoothHeadsetIntentBroadcastCallback(String btconnectionevent){
		if(onBluetoothHeadsetBroadcastCallbackContext != null){
			PluginResult result = new PluginResult(PluginResult.Status.OK, btconnectionevent);
			result.setKeepCallback(true);
			onBluetoothHeadsetBroadcastCallbackContext.sendPluginResult(result);
		}
	}


	private void registerForBluetoothHeadsetIntentBroadcast(){

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		
		IntentFilter audioStateFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		// Highest priority so this receiver is among the first to get audio state broadcasts.
		audioStateFilter.setPriority(Integer.MAX_VALUE);
		// The current caller becomes the event target until the next register call replaces it.
		onBluetoothHeadsetBroadcastCallbackContext = callbackContext;
		// A receiver from an earlier register call is dropped, so each event is delivered once.
		if (mBluetoothHeadsetReceiver != null) {
			unregisterForBluetoothHeadsetIntentBroadcast();
		}

		mBluetoothHeadsetReceiver =  new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing state extra is read as disconnected, so such an intent is reported as
				// BT_DEVICE_DISCONNECTED.
				int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				String action = intent.getAction();
				Log.d(TAG, "\tBluetoothReceiver Intent Action:"+ action);
				// Both broadcasts carry their state under the same extra key, and the headset
				// audio state values differ from the profile connection values, so one switch
				// tells them apart.
				switch (profileState) {
					case BluetoothProfile.STATE_CONNECTING:
						Log.d(TAG, "\tBT CONNECTING ");
						break;
					
					case BluetoothProfile.STATE_CONNECTED:
						triggerBluetoothHeadsetIntentBroadcastCallback(BT_DEVICE_CONNECTED);
						break;
					
					case BluetoothProfile.STATE_DISCONNECTED:
						Log.d(TAG, "\tBluetoothProfile.STATE_DISCONNECTED");
						triggerBluetoothHeadsetIntentBroadcastCallback(BT_DEVICE_DISCONNECTED);
						
						break;
					
					case BluetoothProfile.STATE_DISCONNECTING:
						Log.d(TAG, "\tBT DISCONNECTING");
						break;

					case BluetoothHeadset.STATE_AUDIO_CONNECTED:
						Log.d(TAG, "\tBT AUDIO CONNECTED");
						triggerBluetoothHeadsetIntentBroadcastCallback(BT_AUDIO_CONNECTED);
						break;

					case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
						Log.d(TAG, "\tBT AUDIO DISCONNECTED");
						triggerBluetoothHeadsetIntentBroadcastCallback(BT_AUDIO_DISCONNECTED);
						break;


				}

			}
        };
		// The same receiver is registered under two filters, so it gets both connection and audio
		// state broadcasts.
		mContext.registerReceiver(mBluetoothHeadsetReceiver, filter);
		mContext.registerReceiver(mBluetoothHeadsetReceiver, audioStateFilter);
	}

	private void unregisterForBluetoothHeadsetIntentBroadcast(){
		mContext.unregisterReceiver(mBluetoothHeadsetReceiver);
		// Cleared so that the next register call does not try to unregister it a second time.
		mBluetoothHeadsetReceiver = null;
	}
	
	private void getTelephonyCallState(){

		TelephonyManager tm = (TelephonyManager) webView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		
		}
	}

	/**
	 * Acts only while a call is off-hook: it finds getITelephony on the runtime class of the
	 * TelephonyManager, invokes it, then invokes endCall on the object it returns; any exception
	 * is caught and no result is sent.
	 */
	private void endCall(){

		TelephonyManager tm = (TelephonyManager) webView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			try {
				// Hang up through the hidden ITelephony interface via reflection
				Class m = Class.forName(tm.getClass().getName());
				Method method = m.getDeclaredMethod("getITelephony");
				method.setAccessible(true);
				Object telephonyService = method.invoke(tm);

				m = Class.forName(telephonyService.getClass().getName());
				method = m.getDeclaredMethod("endCall");
				method.setAccessible(true);
				method.invoke(telephonyService);
			} catch (Exception e) {
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		
		}
	}
}
