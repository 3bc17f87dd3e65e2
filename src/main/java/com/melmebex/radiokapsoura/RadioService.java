/*
 * Streams one fixed live audio URL through MediaPlayer as a foreground service, with a
 * MediaSession and an ongoing media notification, and publishes its status in static fields
 * (state, active, playing, deadline) that other code can read. PLAY, STOP and TIMER intents,
 * session callbacks, focus changes, the becoming-noisy broadcast, player listeners and two handler
 * runnables all lead into startRadio, setTimer or finishRadio. startRadio goes foreground, takes
 * audio focus and prepares the player asynchronously under a 30-second timeout. Every stop path
 * runs finishRadio, which keeps a status message, releases resources through cleanup and stops the
 * service; onDestroy repeats cleanup and frees the session and receiver.
 */
package com.melmebex.radiokapsoura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

public class RadioService extends Service {
    public static final String STREAM = "https://stream.zeno.fm/vqaz7dgr3nhvv";
    public static final String CHANNEL = "radio_playback";
    public static final String PLAY = "play";
    public static final String STOP = "stop";
    public static final String TIMER = "timer";

    /**
     * Status text shown in the notification; after finishRadio it keeps the last stop message,
     * since the static field outlives the service instance.
     */
    public static String state = "Έτοιμο για ακρόαση";
    /**
     * active runs from the start of startRadio until cleanup; playing turns true only once the
     * player has started, so active without playing means connecting.
     */
    public static boolean active = false;
    public static boolean playing = false;
    /**
     * elapsedRealtime in milliseconds at which the sleep timer ends playback; 0 means no timer.
     */
    public static long deadline = 0;

    /**
     * Posts to the main looper, so the runnables, session callbacks and re-posted focus changes
     * all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audio;
    private PowerManager.WakeLock timerWakeLock;
    private AudioFocusRequest focusRequest;

    private boolean focusHeld = false;
    private boolean receiverRegistered = false;

    /**
     * Posted 30 seconds after prepareAsync and removed once the player is prepared, so it only
     * fires if preparation never completes.
     */
    private final Runnable timeout = () -> finishRadio("Δεν ήταν δυνατή η σύνδεση. Δοκιμάστε ξανά.");

    /**
     * Re-posts itself at most once a second until the deadline passes: with 2500 ms left the next
     * check comes in 1000 ms, with 400 ms left in 400 ms.
     */
    private final Runnable sleepCheck = new Runnable() {
        @Override
        public void run() {
            // setTimer and cleanup reset deadline to 0, so a check that is still queued stops
            // without rescheduling.
            if (deadline == 0) {
                return;
            }

            long left = deadline - SystemClock.elapsedRealtime();

            if (left <= 0) {
                finishRadio("Ο χρονοδιακόπτης ολοκληρώθηκε");
            } else {
                handler.postDelayed(this, Math.min(left, 1000));
            }
        }
    };

    /**
     * Focus changes are handed to the handler and ignored once inactive. Full or transient loss
     * ends playback outright, ducking drops the volume to 20%, and regaining focus restores full
     * volume.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change ->
            handler.post(() -> {
                if (!active) {
                    return;
                }

                switch (change) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        finishRadio("Η ακρόαση διακόπηκε");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (player != null && playing) {
                            player.setVolume(.2f, .2f);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (player != null && playing) {
                            player.setVolume(1, 1);
                        }
                        break;
                }
            });

    /**
     * Fires on the system's becoming-noisy broadcast, for example when headphones are unplugged,
     * and ends playback only while active.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (active) {
                finishRadio("Αποσυνδέθηκαν τα ακουστικά");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Notification channels exist from API 26; low importance keeps the frequent status
        // updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    "Ζωντανό ραδιόφωνο",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }

        session = new MediaSession(this, "RadioKapsoura");
        // Pause ends playback exactly like stop, releasing the player rather than holding it
        // paused.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                startRadio();
            }

            @Override
            public void onPause() {
                finishRadio("Η αναπαραγωγή σταμάτησε");
            }

            @Override
            public void onStop() {
                finishRadio("Η αναπαραγωγή σταμάτησε");
            }
        }, handler);

        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Ράδιο Καψούρα")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Ζωντανό ραδιόφωνο")
                .build());

        session.setSessionActivity(openApp());

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // From API 33 the export flag must be given; not exported to other apps, while the system
        // broadcast still arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisy, filter);
        }

        // Lets onDestroy unregister only a receiver that was actually registered.
        receiverRegistered = true;

        // Held only while a sleep timer runs, so the CPU stays awake for sleepCheck; without
        // reference counting, one release frees it however often it was acquired.
        timerWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "RadioKapsoura:SleepTimer"
        );
        timerWakeLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        // With no intent there is no command to carry out, so the service stops.
        if (i == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = i.getAction();

        if (PLAY.equals(action)) {
            startRadio();
        } else if (STOP.equals(action)) {
            finishRadio("Η αναπαραγωγή σταμάτησε");
        } else if (TIMER.equals(action)) {
            // The timer applies only to an active stream; otherwise the service was started just
            // for this command and stops again. A missing "minutes" extra gives 0, which cancels
            // the timer.
            if (active) {
                setTimer(i.getIntExtra("minutes", 0));
            } else {
                stopSelf();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Keeps the API 26+ request in focusRequest so cleanup abandons that same request; focusHeld
     * is true only for an immediate grant, and cleanup abandons focus only then.
     */
    private boolean requestFocus() {
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();

            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }

        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return focusHeld;
    }

    private void startRadio() {
        // A repeated PLAY while connecting or playing does nothing.
        if (active) {
            return;
        }

        active = true;
        playing = false;
        state = "Σύνδεση με τον σταθμό…";

        session.setActive(true);
        updateSession();
        // Notification id 10 is the one refresh later reposts, so status updates replace this
        // notification.
        startForeground(10, notification());

        // On refusal finishRadio undoes the foreground state and session activation done just
        // above.
        if (!requestFocus()) {
            finishRadio("Ο ήχος χρησιμοποιείται από άλλη εφαρμογή");
            return;
        }

        try {
            // Each listener checks that its player is still the current one; cleanup clears the
            // field before releasing, so callbacks from an old player are ignored.
            MediaPlayer mp = player = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            mp.setOnPreparedListener(p -> {
                if (player == p && active) {
                    handler.removeCallbacks(timeout);

                    try {
                        p.start();
                        playing = true;
                        state = "Ακούτε ζωντανά";
                        refresh();
                    } catch (Exception e) {
                        finishRadio("Σφάλμα αναπαραγωγής");
                    }
                }
            });

            // Returning true marks the error handled, so the completion listener is not called
            // afterwards for the same failure.
            mp.setOnErrorListener((p, what, extra) -> {
                if (player == p) {
                    finishRadio("Η σύνδεση χάθηκε. Πατήστε Play για επανάληψη.");
                }
                return true;
            });

            // For a live stream, completion means the connection ended.
            mp.setOnCompletionListener(p -> {
                if (player == p) {
                    finishRadio("Η σύνδεση τερματίστηκε. Πατήστε Play.");
                }
            });

            // Buffering notices change the status only after playback has started; before that the
            // connecting text stays.
            mp.setOnInfoListener((p, what, extra) -> {
                if (player == p && playing) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        state = "Προσωρινή αποθήκευση…";
                        refresh();
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        state = "Ακούτε ζωντανά";
                        refresh();
                    }
                }
                return false;
            });

            mp.setDataSource(STREAM);
            mp.prepareAsync();

            handler.postDelayed(timeout, 30_000);
        } catch (Exception e) {
            finishRadio("Αποτυχία σύνδεσης. Ελέγξτε το Internet.");
        }
    }

    /**
     * Clears any running timer and its wake lock first, so a new call replaces the old timer and a
     * value of 0 or less just cancels it.
     */
    private void setTimer(int min) {
        handler.removeCallbacks(sleepCheck);
        deadline = 0;

        if (timerWakeLock.isHeld()) {
            timerWakeLock.release();
        }

        if (min > 0) {
            // Caps at 1440 minutes and multiplies as long; for 30 minutes the deadline is
            // 1,800,000 ms ahead and the wake lock lasts 1,810,000 ms, the extra 10 seconds
            // covering the final check.
            long duration = Math.min(min, 1440) * 60_000L;
            deadline = SystemClock.elapsedRealtime() + duration;
            timerWakeLock.acquire(duration + 10_000);
            handler.post(sleepCheck);
        }

        refresh();
    }

    /**
     * Reports STOPPED when inactive, BUFFERING while active but not yet playing, and PLAYING with
     * speed 1 only when playing; the position is always unknown.
     */
    private void updateSession() {
        int st = playing
                ? PlaybackState.STATE_PLAYING
                : (active ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_STOPPED);

        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP)
                .setState(st, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1 : 0)
                .build());
    }

    private PendingIntent openApp() {
        // Request codes 1 and 2 keep this PendingIntent apart from the stop intent.
        return PendingIntent.getActivity(
                this,
                1,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Routes the notification's Stop button back through onStartCommand to finishRadio.
     */
    private PendingIntent stopIntent() {
        return PendingIntent.getService(
                this,
                2,
                new Intent(this, RadioService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private Notification notification() {
        Notification.Builder b;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }

        // Appends a timer marker to the status while a deadline is set; compact view shows action
        // 0, the Stop button.
        return b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ράδιο Καψούρα")
                .setContentText(state + (deadline > 0 ? " • Χρονοδιακόπτης ενεργός" : ""))
                .setContentIntent(openApp())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause,
                        "Stop",
                        stopIntent()
                ).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }

    private void refresh() {
        updateSession();

        // Reposts only while active, so a late refresh after finishRadio cannot bring the
        // notification back.
        if (active) {
            getSystemService(NotificationManager.class).notify(10, notification());
        }
    }

    private void cleanup() {
        active = false;
        playing = false;
        deadline = 0;

        // Drops the timeout, sleepCheck and any queued focus changes in one call.
        handler.removeCallbacksAndMessages(null);

        if (player != null) {
            MediaPlayer local = player;
            player = null;
            local.release();
        }

        // Every release here depends on current state, so running cleanup twice, from finishRadio
        // and then onDestroy, releases nothing twice.
        if (timerWakeLock != null && timerWakeLock.isHeld()) {
            timerWakeLock.release();
        }

        if (focusHeld) {
            focusHeld = false;

            // Uses the request form when one was built on API 26+, otherwise the listener form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
            } else {
                audio.abandonAudioFocus(focusListener);
            }
        }
    }

    private void finishRadio(String message) {
        state = message;
        cleanup();

        // session is null after onDestroy, when late callers may still reach this.
        if (session != null) {
            updateSession();
            session.setActive(false);
        }

        // Removes the notification together with the foreground state before the service stops.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        cleanup();

        // Releasing and clearing the session here makes finishRadio skip session updates after
        // destruction.
        if (session != null) {
            session.release();
            session = null;
        }

        if (receiverRegistered) {
            unregisterReceiver(noisy);
        }

        super.onDestroy();
    }
}
