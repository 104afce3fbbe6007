/*
 * A foreground service that repeatedly plays an alert sound while unread pending orders exist,
 * ringing more often as their priority rises. onStartCommand loads the sound into a SoundPool and,
 * once loading completes, starts a thread that calls runRinger, which picks a period from the
 * priority and schedules a Timer that plays the sound each period. A tick that sees a different
 * priority cancels its timer and calls runRinger again to reschedule; when nothing is pending or
 * the login token is empty it releases the sound, stops the service and clears mIsStarted. A
 * partial wake lock is held from onCreate to onDestroy.
 */
package com.galralor.restaurantapp;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.galralor.restaurantapp.utils.NotificationUtils;
import com.galralor.restaurantapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceRinger extends Service {

    /**
     * Ring periods in milliseconds for the three pending priorities; the stored rate also tells a
     * tick which priority its timer was scheduled for.
     */
    static final int RING_LOW = 10000;
    static final int RING_NORMAL = 5000;
    static final int RING_URGENT = 2000;
    /**
     * Static, so it lives across service instances in the process; it blocks a second setup while
     * a ringer runs and is cleared on every stop path.
     */
    public static Boolean mIsStarted = false;
    Thread mMainThread;

    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    private SoundPool mSoundPool = null;
    private int mSoundID = -1;
    boolean mSoundLoaded = false;
    MediaPlayer mMediaPlayer = null;
    Timer mTimer = null;
    /**
     * Period of the current timer; runRinger overwrites it before any timer is scheduled.
     */
    int mRingRate = 5000;
    /** Set by onDestroy; runRinger then schedules no new timer. Guarded by this service. */
    private boolean mDestroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        ensureStartForeground();

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceLoopWakeLock");
        // Acquired without a timeout and released only in onDestroy, keeping the CPU awake so the
        // timer keeps ringing with the screen off.
        mWakeLock.acquire();

        LogMng.addNewLog(this, "ServiceRinger created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogMng.addNewLog(this, "ServiceRinger onStartCommand");
        ensureStartForeground();

        if(!mIsStarted) {

            mIsStarted = true;

            // A thread left from earlier setup is interrupted and dropped first, since a Thread
            // object cannot be started twice.
            if(mMainThread != null) {
                mMainThread.interrupt();
                mMainThread = null;
            }

            mMainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runRinger();
                }
            });

            // SoundPool.Builder exists from API 21; older devices use the constructor with up to
            // five streams on the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mSoundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .build();
            } else
                mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            // the ringer thread starts once the sound is loaded
            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                mSoundLoaded = true;
                mMainThread.start();
            });
            // Loading is asynchronous: mSoundLoaded stays false and the ringer thread stays
            // unstarted until the listener fires.
            mSoundID = mSoundPool.load(this, R.raw.my_sound, 1);
        }
        else{
            LogMng.addNewLog(this,"Service Ringer: mIsStarted is true");
        }

        return START_STICKY;
    }

    private void ensureStartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMng.addNewLog(this, "Service RINGER - ensureStartForeground");
            Notification notification = NotificationUtils.INSTANCE.getServiceNotification(this);
            startForeground(2, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        LogMng.addNewLog(this, "Service RINGER stopped");

        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        LogMng.addNewLog(this, "Service RINGER destroyed");

        // Setting mDestroyed under the same lock runRinger holds means runRinger has either
        // already scheduled its timer, which is cancelled here, or will see the flag and schedule
        // nothing.
        synchronized (this) {
            mDestroyed = true;
            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        // Stopped from outside while orders still ring: the sound is released here.
        if (mIsStarted && mSoundPool != null) {
            releaseSoundPool();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared so the next start command runs the full setup again.
        mIsStarted = false;

        mWakeLock.release();
        super.onDestroy();
    }

    /**
     * Synchronized on the service so a reschedule from a timer thread and onDestroy never
     * interleave.
     */
    private synchronized void runRinger(){
        LogMng.addNewLog(this, "Service Ringer: Run ringer start.");
        if (mDestroyed) {
            return;
        }
        // Drops any timer still running so only one ticks at a time.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        Utils.OrdersPendingState ordersState = Utils.getAreOrdersPendingUnread(this);

        if (ordersState == Utils.OrdersPendingState.ORDERS_PENDING_LOW){
            mRingRate = RING_LOW;
            LogMng.addNewLog(this, "Service Ringer: Order pending priority LOW");
        }
        else if(ordersState == Utils.OrdersPendingState.ORDERS_PENDING_NORMAL) {
            mRingRate = RING_NORMAL;
            LogMng.addNewLog(this, "Service Ringer: Order pending priority NORMAL");
        }
        else if(ordersState == Utils.OrdersPendingState.ORDERS_PENDING_URGENT) {
            mRingRate = RING_URGENT;
            LogMng.addNewLog(this, "Service Ringer: Order pending priority URGENT");
        }
        else {
            // Nothing is pending: the service stops right away and no timer is created below.
            releaseSoundPool();
            LogMng.addNewLog(this, "Service Ringer: ORDERS_NOT_PENDING and STOP SELF");
            stopSelf();
            mIsStarted = false;
        }

        if(ordersState != Utils.OrdersPendingState.ORDERS_NOT_PENDING) {
            // rings at the current rate; restarts itself when the priority changes
            mTimer = new Timer();
            // Delay 0 makes the first ring immediate; it then repeats every mRingRate ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // An empty login token stops the service and ends this tick.
                    if (Utils.getLoginToken(ServiceRinger.this).equals("")) {
                        releaseSoundPool();
                        if(mTimer != null)
                            mTimer.cancel();
                        LogMng.addNewLog(ServiceRinger.this,"Service Ringer - STOP SELF token is empty");
                        stopSelf();
                        mIsStarted = false;
                        return;
                    }
                    Utils.OrdersPendingState ordersState = Utils.getAreOrdersPendingUnread(ServiceRinger.this);
                    if (ordersState == Utils.OrdersPendingState.ORDERS_PENDING_LOW) {
                        if (mRingRate == RING_LOW) {
                            orderAlarm();
                        } else {
                            // A priority change shows as a rate mismatch: a timer at RING_NORMAL
                            // (5000 ms) that sees an urgent order cancels itself and calls
                            // runRinger, which sets 2000 ms and schedules a new timer that rings
                            // at once.
                            if (mTimer != null)
                                mTimer.cancel();
                            runRinger();
                        }
                    } else if (ordersState == Utils.OrdersPendingState.ORDERS_PENDING_NORMAL) {
                        if (mRingRate == RING_NORMAL) {
                            orderAlarm();
                        } else {
                            if (mTimer != null)
                                mTimer.cancel();
                            runRinger();
                        }
                    } else if (ordersState == Utils.OrdersPendingState.ORDERS_PENDING_URGENT) {
                        if (mRingRate == RING_URGENT) {
                            orderAlarm();
                        } else {
                            if (mTimer != null)
                                mTimer.cancel();
                            runRinger();
                        }
                    } else {
                        // No unread pending orders remain: the same shutdown as in runRinger, plus
                        // cancelling this timer so no further tick runs.
                        releaseSoundPool();
                        if (mTimer != null)
                            mTimer.cancel();
                        stopSelf();
                        LogMng.addNewLog(ServiceRinger.this, "Service Ringer - STOP SELF because of  ordersState = " + ordersState);
                        mIsStarted = false;
                    }
                }
            }, 0, mRingRate);
        }

    }

    private void orderAlarm() {
        LogMng.addNewLog(this, "Service Ringer - orderAlarm");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean is_cellular_call = (audioManager.getMode() == AudioManager.MODE_IN_CALL);
        // Outside a call the music stream is forced to full volume before playing.
        if(!is_cellular_call)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // play returns 0 when the sound could not be started; that value, or a sound not yet
        // loaded, triggers the MediaPlayer fallback below.
        int streamID = 0;
        if(mSoundLoaded) {
            if(audioManager.getMode() == AudioManager.MODE_IN_CALL) { // when in this mode we should reduce the volume
                streamID = mSoundPool.play(mSoundID, 0.2f, 0.2f, 100, 0, 1f);//last param is playback rate
            }else
                 streamID = mSoundPool.play(mSoundID, .99f, .99f, 100, 0, 1f);
        }

        LogMng.addNewLog(this, "RingPlay: SoundLoaded=" + mSoundLoaded + " StreamId=" + streamID);

        if(!mSoundLoaded || streamID == 0)
            playMediaPlayer();

    }

    private void playMediaPlayer() {
        // The previous player is released before a new one is created, so at most one MediaPlayer
        // is held.
        if(mMediaPlayer != null){
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(this, R.raw.my_sound);
        mMediaPlayer.start();
        LogMng.addNewLog(this,"RingPlay: MediaPlayer backup play.");
    }

    private void releaseSoundPool() {
        boolean retry = true;
        // Loops until a release call completes without an exception.
        while (retry) {
            try {
                mSoundPool.release();
                retry = false;
                LogMng.addNewLog(this, "SoundPool release SUCCESS.");
            } catch (Exception e) {
                e.printStackTrace();
                retry = true;
                LogMng.addNewLog(this, "SoundPool release FAIL.");
            }
        }
    }

}
