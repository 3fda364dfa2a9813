/*
 * Gives haptic and audio feedback: short fixed vibrations, raw-resource sounds played on the alarm
 * stream, and vibration patterns given as comma-separated milliseconds, either played directly or
 * attached to a notification builder. Before each sound, setTempAlarmVolume sets the alarm stream
 * to the requested percentage and schedules a restore 2 seconds later on a background handler
 * thread. alarmVolumeOriginal is shared between that restore and isSilentModeEnabled, which judges
 * silence from the user's own volume rather than the temporary one.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class VibrationAndSound {

    /**
     * Runs on a dedicated "Volume" thread created on the first volume change and reused
     * afterwards.
     */
    private static Handler alarmVolumeChangeHandler;

    /**
     * Writes the saved volume back and clears alarmVolumeOriginal, using the AudioManager from the
     * first call.
     */
    private static Runnable alarmVolumeChangeRunnable;

    /**
     * -1 means no restore is pending; otherwise it holds the alarm volume from before the
     * temporary change.
     */
    private static int alarmVolumeOriginal = -1;

    public static void playTouchFeedback(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
    }

    public static void playConfirmFeedback(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    public static void playNotificationFeedback(Context context) {
        Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }

    public static void playNotificationSound(Context context, String sound, String volume) {
        if (isSilentModeEnabled(context))
            return;
        playSound(context, sound, volume);
    }

    public static void playSound(Context context, String sound, String volume) {
        // "off" and "default" mean no custom sound; any other value is taken as a raw resource
        // name.
        if ("off".equals(sound) || "default".equals(sound))
            return;
        // Used when volume is null or "default"; other values must be integer percentages, since
        // parseInt throws otherwise and only IOException is caught below.
        int soundVolumePercent = 66;
        MediaPlayer mediaPlayer = null;
        try {
            if (volume != null && !"default".equals(volume))
                soundVolumePercent = Integer.parseInt(volume);

            // The restore fires 2000 ms later regardless of how long the sound lasts.
            setTempAlarmVolume(context, soundVolumePercent, 2000);
            Uri mediaUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            mediaPlayer = new MediaPlayer();
            // The player frees itself when playback ends; when setup fails, the catch block frees
            // it instead.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // Playing on the alarm stream makes the volume set above apply to this sound.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(context, mediaUri);
            // prepare() is synchronous and blocks the calling thread until the resource is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            if (mediaPlayer != null)
                mediaPlayer.release();
        }
    }

    private static boolean isSilentModeEnabled(Context context) {
        try {
            // A missing theater-mode setting is treated as off and checking continues.
            if (Settings.Global.getInt(context.getContentResolver(), "theater_mode_on") == 1)
                return true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            return true;
        // While a temporary volume is active the saved original is used, so a raised alarm volume
        // does not hide a user who had everything muted.
        int alarmVolume = alarmVolumeOriginal != -1 ? alarmVolumeOriginal : audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Silent only when alarm, ring and media volumes are all zero.
        return (alarmVolume == 0 && ringVolume == 0 && mediaVolume == 0);
    }

    private static void setTempAlarmVolume(Context context, int volumePercent, int durationMs) {
        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Only the first change in a window saves the original and schedules the restore; a later
        // call before the restore still sets the volume but does not extend the 2-second window.
        if (alarmVolumeOriginal == -1) {
            alarmVolumeOriginal = am.getStreamVolume(AudioManager.STREAM_ALARM);
            if (alarmVolumeChangeHandler == null) {
                HandlerThread handlerThread = new HandlerThread("Volume");
                handlerThread.start();
                alarmVolumeChangeHandler = new Handler(handlerThread.getLooper());
                alarmVolumeChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolumeOriginal, 0);
                        alarmVolumeOriginal = -1;
                    }
                };
            }
            alarmVolumeChangeHandler.removeCallbacks(alarmVolumeChangeRunnable);
            alarmVolumeChangeHandler.postDelayed(alarmVolumeChangeRunnable, durationMs);
        }
        // Scales the percentage to the stream's steps with integer division: a maximum of 7 at 66
        // percent gives 7 * 66 / 100 = 4.
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volumePercent / 100, 0);    }

    /**
     * "off" leaves the builder untouched, "default" uses the system vibration, and any other
     * string becomes a custom pattern.
     */
    public static void setCardVibratePattern(Context context, NotificationCompat.Builder cardBuilder, String pattern) {
        switch (pattern) {
            case "off":
                break;
            case "default":
                cardBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;
            default:
                long[] patternArray = parse(pattern);
                cardBuilder.setVibrate(patternArray);
                break;
        }
    }

    public static void playPattern(Context context, String pattern, boolean ignoreSilentMode) {
        // ignoreSilentMode lets a caller vibrate even when the silent check would block it.
        if (isSilentModeEnabled(context) && !ignoreSilentMode)
            return;
        switch (pattern) {
            case "off":
                break;
            case "default":
                VibrationAndSound.playNotificationFeedback(context);
                break;
            default:
                long[] patternArray = parse(pattern);
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of -1 plays the pattern once; values alternate between wait and
                // vibrate durations, starting with a wait.
                vibrator.vibrate(patternArray, -1);
                break;
        }
    }

    /**
     * "0,200,100,200" becomes {0, 200, 100, 200}; any element that is not a plain integer,
     * including one with spaces, yields an empty array.
     */
    private static long[] parse(String pattern) {
        try {
            String[] array = pattern.split(",");
            long[] patternArray = new long[array.length];
            for (int i = 0; i < array.length; i++)
                patternArray[i] = Long.parseLong(array[i]);
            return patternArray;
        }
        catch (Exception ex) {
            return new long[] {};
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasSpeaker(Context context) {
        // Output-device enumeration needs API 23, so older devices report no speaker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        PackageManager pkgMgr = context.getPackageManager();
        if (!pkgMgr.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
            return false;
        AudioManager audioMngr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioMngr.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                return true;
            }
        }
        return false;
    }

}
