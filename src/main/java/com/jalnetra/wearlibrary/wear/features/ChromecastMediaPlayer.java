/*
 * A watch-side proxy for casting that runs on the phone. Commands go out as path messages through
 * Connection, and replies arriving in onMessageReceived update the cached device list, cast target
 * and playback state that the getters return. Listener calls are posted to a Handler created in
 * init, so they run on that thread's looper and not on the message thread. Device lists go to the
 * DevicesCallback set by startSearchingDevices. Cast start, stop and play completion go to the
 * Callback set by startEvents.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChromecastMediaPlayer implements Connection.Protocol {

	/**
	 * These are message paths. The methods below send the outgoing ones, and onMessageReceived
	 * matches the incoming ones.
	 */
	private static final String START_SEARCHING_DEVICES = "/cast_start_devices";
	private static final String STOP_SEARCHING_DEVICES = "/cast_stop_devices";
	private static final String CAST_DEVICES_CHANGED = "/cast_devices_changed";
	private static final String START_CAST = "/cast_start";
	private static final String STOP_CAST = "/cast_stop";
	private static final String PLAY_VIDEO = "/cast_play_video";
	private static final String PAUSE_VIDEO = "/cast_pause_video";
	private static final String RESUME_VIDEO = "/cast_resume_video";
	private static final String SEEK_VIDEO = "/cast_seek_video";
	private static final String SET_VOLUME = "/cast_set_volume";
	private static final String START_EVENTS = "/cast_start_events";
	private static final String STOP_EVENTS = "/cast_stop_events";
	private static final String CAST_STARTED = "/cast_started";
	private static final String CAST_STOPPED = "/cast_stopped";
	private static final String PLAY_STATE_CHANGED = "/cast_play_state_changed";
	private static final String PLAY_TIME_CHANGED = "/cast_play_time_changed";
	private static final String VOLUME_CHANGED = "/cast_volume_changed";

	private Context context;
	private Handler handler;

	/**
	 * When this is non-null, isCasting returns true. It is set only when a CAST_STARTED id matches
	 * a device in the last received list.
	 */
	private Device currentDevice;
	private boolean isPlaying;
	private boolean isPaused;
	private boolean isFinished;
	private long time;
	private long duration;
	private int volume;

	private Callback callback;
	private String currentContent;

	public static interface Callback {
		void onCastStarted(Device device);

		void onCastStopped();

		void onPlayCompleted();
	}

	public static interface DevicesCallback {
		void onAvailableCastDevicesChanged(List<Device> devices);
	}

	/**
	 * The list is replaced as a whole on each device update and never changed in place. The getter
	 * returns whichever list is current.
	 */
	private List<Device> availableCastDevices = new ArrayList<Device>();
	private DevicesCallback devicesCallback;

	public static class Device {
		public String id;
		public String name;

		public Device(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public List<Device> getAvailableCastDevices() {
		return availableCastDevices;
	}

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;

		handler = new Handler();
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case CAST_DEVICES_CHANGED:
			// The payload is an int count, then an id and a name as UTF strings for each device,
			// read in that order.
			final int count = ds.readInt();
			final List<Device> devices = new ArrayList<Device>();
			for (int i = 0; i < count; ++i) {
				Device dev = new Device(ds.readUTF(), ds.readUTF());
				devices.add(dev);
			}
			availableCastDevices = devices;
			if (devicesCallback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// searching may have been stopped before this ran
						DevicesCallback currentCallback = devicesCallback;
						if (currentCallback != null) {
							currentCallback.onAvailableCastDevicesChanged(devices);
						}
					}
				});
			}
			break;
		case CAST_STARTED:
			// The started device is looked up by id in the last known list; with duplicate ids,
			// the last match wins. If the id is not found, currentDevice stays null and the
			// listener gets onCastStopped instead of onCastStarted.
			String id = ds.readUTF();
			currentDevice = null;
			for (Device dev : availableCastDevices) {
				if (id.equals(dev.id)) {
					currentDevice = dev;
				}
			}
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// currentDevice is read when the runnable runs, not when it was posted, so
						// a CAST_STOPPED processed in between makes this report a stop.
						if (currentDevice != null) {
							callback.onCastStarted(currentDevice);
						} else {
							callback.onCastStopped();
						}
					}
				});
			}
			break;
		case CAST_STOPPED:
			currentDevice = null;
			currentContent = null;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onCastStopped();
					}
				});
			}
			break;
		case PLAY_STATE_CHANGED:
			// The payload is three booleans (playing, paused, finished), then the time and
			// duration as longs.
			isPlaying = ds.readBoolean();
			isPaused = ds.readBoolean();
			final boolean isFinished = ds.readBoolean();
			time = ds.readLong();
			duration = ds.readLong();
			// A post happens only when the finished flag changes, and only a change to true calls
			// onPlayCompleted. For example, repeated finished=true updates notify once. playVideo
			// resets the flag, so the next completion notifies again.
			if(isFinished != this.isFinished){
				this.isFinished = isFinished;
				if (callback != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinished) {
								callback.onPlayCompleted();
							}
						}
					});
				}
			}
			break;
		case PLAY_TIME_CHANGED:
			// Partial updates change only their own field and leave the rest of the cached state
			// as it was.
			time = ds.readLong();
			break;
		case VOLUME_CHANGED:
			volume = ds.readInt();
			break;
		}
	}

	@Override
	public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {

	}

	public boolean isCasting() {
		return currentDevice != null;
	}

	public Device getCastingDevice() {
		return currentDevice;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public long getDuration() {
		return duration;
	}

	public long getCurrentTime() {
		return time;
	}

	public int getVolume() {
		return volume;
	}

	public String getCurrentContent() {
		return currentContent;
	}

	/**
	 * Each call sends the start request and schedules itself to run again after 5000 ms while
	 * devicesCallback is non-null. Each call schedules its own repeat.
	 */
	public void startSearchingDevices(DevicesCallback callback) {
		this.devicesCallback = callback;
		Connection.send(context, START_SEARCHING_DEVICES);

		// repeat search to continuously discover nearby devices
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (devicesCallback != null) {
					startSearchingDevices(devicesCallback);
				}
			}
		}, 5000L);
	}

	/**
	 * Clearing the callback ends the repeat loop and makes device updates that are already posted
	 * do nothing.
	 */
	public void stopSearchingDevices() {
		this.devicesCallback = null;
		Connection.send(context, STOP_SEARCHING_DEVICES);
	}

	/**
	 * stopEvents sends only the stop message and keeps this callback in place.
	 */
	public void startEvents(Callback callback){
    	this.callback = callback;
    	Connection.send(context, START_EVENTS);
    }

    public void stopEvents() {
    	Connection.send(context, STOP_EVENTS);
    }

	/**
	 * currentDevice is not changed here; isCasting changes only when the phone answers with
	 * CAST_STARTED or CAST_STOPPED.
	 */
	public void startCasting(Device device) {
		currentContent = null;
		Connection.send(context, START_CAST, device.id);
	}

	public void stopCasting() {
		Connection.send(context, STOP_CAST);
	}

	/**
	 * The local flags are reset before sending, so isFinished stays false until the phone reports
	 * otherwise. That reset lets the next finished=true report call onPlayCompleted.
	 */
	public void playVideo(String content, String contentType, String title) {
		currentContent = content;
		this.isFinished = false;
		this.isPlaying = false;
		this.isPaused = false;
		Connection.send(context, PLAY_VIDEO, content, contentType, title);
	}

	public void pauseVideo() {
		Connection.send(context, PAUSE_VIDEO);
	}

	public void resumeVideo() {
		Connection.send(context, RESUME_VIDEO);
	}

	/**
	 * The target time is sent as a single long. The cached time only changes when the phone
	 * reports it.
	 */
	public void seekInVideo(final long time) {
		Connection.send(context, SEEK_VIDEO, new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException {
				ds.writeLong(time);
			}
		});
	}

	/**
	 * The volume is cached immediately, and a later VOLUME_CHANGED report overwrites it.
	 */
	public void setVolume(final int volume) {
		this.volume = volume;
		Connection.send(context, SET_VOLUME, new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream ds) throws IOException {
				ds.writeInt(volume);
			}
		});
	}
}
