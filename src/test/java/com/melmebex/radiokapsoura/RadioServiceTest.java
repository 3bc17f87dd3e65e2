/*
 * Runs RadioService under Robolectric, sending it the intents that the screen and the notification
 * send, then checking the static fields it publishes, the notification with id 10, the audio focus
 * request, the MediaPlayer it creates and the media session's state. A MediaSession shadow keeps
 * the metadata, playback state and callback in static fields so the tests can read and call them.
 * After each command the main looper idles so posted work runs, and idleFor moves virtual time to
 * reach prepare delays, timeouts and the sleep timer without waiting. send rebuilds the service
 * whenever it has stopped itself.
 */
package com.melmebex.radiokapsoura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** RadioService's jobs 2 to 7, driven by the intents that MainActivity and the notification send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioServiceTest.RecordingSession.class)
public class RadioServiceTest {
    /**
     * Robolectric's MediaSession hands what it is given to a binder that keeps nothing; this keeps
     * what the service sets, as a controller would see it.
     */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Static so a test can read what the service last set without holding the shadow; each
         * call overwrites the value, so only the latest one is kept.
         */
        static MediaMetadata metadata;
        static PlaybackState playback;
        static MediaSession.Callback callback;

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState p) {
            playback = p;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler h) {
            // The handler is dropped, so tests call the callback's methods directly and then idle
            // the main looper.
            callback = c;
        }
    }

    /**
     * ShadowMediaPlayer looks up media info and exceptions by data source, so entries registered
     * under this key apply when the service sets RadioService.STREAM.
     */
    private static final DataSource STREAM = DataSource.toDataSource(RadioService.STREAM);

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private ServiceController<RadioService> service;
    private MediaPlayer player;
    private PowerManager.WakeLock timerLock;

    @Before
    public void setUp() {
        // The live stream: prepared at once, and long enough never to complete within a test.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(86_400_000, 0));
        // Every MediaPlayer created is stored here, so player always names the newest one; a test
        // that needs an earlier player must save it before playing again.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** A fresh service, as the system creates it for the screen's first command. */
    private void send(String action) {
        // A service that stopped itself is destroyed and rebuilt, as the system would create a new
        // instance for the next start command; otherwise the command goes to the running one.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            if (service != null) {
                service.destroy();
            }
            service = Robolectric.buildService(RadioService.class).create();
            // Read right after create, this is the newest wake lock made by then, which the sleep
            // timer test expects to be held while a timer runs and released after.
            timerLock = ShadowPowerManager.getLatestWakeLock();
        }
        command(new Intent(app, RadioService.class).setAction(action));
    }

    private void command(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        // idle runs only work that is already due and leaves the clock alone, so a prepare delay,
        // a timeout or the sleep timer needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() {
        send(RadioService.PLAY);
        // Holds only with setUp's media info, whose prepare delay of 0 lets the idle in command
        // finish preparing.
        assertTrue(RadioService.playing);
    }

    private String notificationText() {
        // Id 10 is the foreground notification's id, as the first test checks; null once the
        // service has removed it.
        Notification n = shadowOf(notifications).getNotification(10);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Checks each mark of a finished session: the message, both flags, the self-stop and the
     * removed notification.
     */
    private void assertFinished(String message) {
        assertEquals(message, RadioService.state);
        assertFalse(RadioService.active);
        assertFalse(RadioService.playing);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notificationText());
    }

    @Test
    public void playGoesForegroundTakesFocusAndPlaysTheStream() {
        // A 500 ms prepare delay keeps the service connecting long enough to check that phase
        // before idleFor lets preparing finish.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(86_400_000, 500));
        send(RadioService.PLAY);

        assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Σύνδεση με τον σταθμό…", notificationText());
        assertTrue(RadioService.active);
        // Connecting counts as active but not yet playing.
        assertFalse(RadioService.playing);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(STREAM, shadowOf(player).getDataSource());
        assertEquals(PlaybackState.STATE_BUFFERING, RecordingSession.playback.getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(RadioService.playing);
        assertTrue(player.isPlaying());
        assertEquals("Ακούτε ζωντανά", RadioService.state);
        assertEquals("Ακούτε ζωντανά", notificationText());
        assertEquals(PlaybackState.STATE_PLAYING, RecordingSession.playback.getState());
    }

    @Test
    public void everyStopPathEndsInFinishRadio() {
        // Four stop paths: the screen's STOP, the intent saved in the notification's first action
        // sent again as a command, and the session callback's onPause and onStop called directly.
        Consumer<RadioService> screen = s -> send(RadioService.STOP);
        Consumer<RadioService> notificationAction = s -> command(shadowOf(
                shadowOf(s).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent());
        Consumer<RadioService> pause = s -> RecordingSession.callback.onPause();
        Consumer<RadioService> stop = s -> RecordingSession.callback.onStop();

        for (Consumer<RadioService> path : List.of(screen, notificationAction, pause, stop)) {
            play();
            // Saved because the next play creates a new player and the create listener overwrites
            // player.
            MediaPlayer playing = player;
            path.accept(service.get());
            shadowOf(Looper.getMainLooper()).idle();

            assertFinished("Η αναπαραγωγή σταμάτησε");
            // END is the player's state after release.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            assertEquals(PlaybackState.STATE_STOPPED, RecordingSession.playback.getState());
        }
    }

    @Test
    public void sleepTimerEndsPlaybackAndCancels() {
        // Inactive, TIMER only stops the service that it started.
        send(RadioService.TIMER);
        // With nothing playing, TIMER leaves no deadline and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, RadioService.deadline);

        play();
        Intent timer = new Intent(app, RadioService.class).setAction(RadioService.TIMER);

        command(timer.putExtra("minutes", 5000));
        // A request of 5000 minutes is expected to be held to 1440 minutes, a deadline 86,400,000
        // ms ahead.
        assertEquals(1440 * 60_000L, RadioService.deadline - SystemClock.elapsedRealtime());
        assertTrue(timerLock.isHeld());

        // putExtra replaces the extra on the same intent, so one intent serves every timer
        // command.
        command(timer.putExtra("minutes", 0));
        assertEquals(0, RadioService.deadline);
        assertFalse(timerLock.isHeld());
        assertEquals("Ακούτε ζωντανά", notificationText());

        command(timer.putExtra("minutes", 1));
        assertEquals(60_000L, RadioService.deadline - SystemClock.elapsedRealtime());
        assertEquals("Ακούτε ζωντανά • Χρονοδιακόπτης ενεργός", notificationText());

        // At 59 of 60 seconds playback still runs and the next second ends it, so the timer fires
        // neither a second early nor late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(RadioService.playing);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFinished("Ο χρονοδιακόπτης ολοκληρώθηκε");
        assertEquals(0, RadioService.deadline);
        assertFalse(timerLock.isHeld());
    }

    @Test
    public void interruptionsDuckOrEndPlayback() {
        // A refused focus request is expected to end the session before the stream plays.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(RadioService.PLAY);
        assertFinished("Ο ήχος χρησιμοποιείται από άλλη εφαρμογή");

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play();
        // Taken from the request made by the second play, so focus changes reach that session.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        shadowOf(Looper.getMainLooper()).idle();
        // Ducking is expected to drop the volume to 0.2, and regaining focus to restore 1.
        assertEquals(.2f, shadowOf(player).getLeftVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFinished("Η ακρόαση διακόπηκε");

        play();
        // The broadcast reaches the service's receiver only once the main looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFinished("Αποσυνδέθηκαν τα ακουστικά");
    }

    @Test
    public void streamFailuresEndPlaybackWithTheirMessage() throws Exception {
        play();
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFinished("Η σύνδεση χάθηκε. Πατήστε Play για επανάληψη.");

        play();
        shadowOf(player).invokeCompletionListener();
        assertFinished("Η σύνδεση τερματίστηκε. Πατήστε Play.");

        // Buffering notices show only once playing.
        play();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Προσωρινή αποθήκευση…", notificationText());
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals("Ακούτε ζωντανά", notificationText());
        send(RadioService.STOP);

        // Never prepared: the connecting text stays through buffering, then the timeout ends it.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(86_400_000, -1));
        send(RadioService.PLAY);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("Σύνδεση με τον σταθμό…", RadioService.state);
        // The connecting phase survives 29 seconds and ends at the 30th, so an unprepared stream
        // times out after 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(RadioService.active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFinished("Δεν ήταν δυνατή η σύνδεση. Δοκιμάστε ξανά.");

        // Makes setting this data source throw, so the service fails before preparing starts.
        ShadowMediaPlayer.addException(STREAM, new IOException("unreachable"));
        send(RadioService.PLAY);
        assertFinished("Αποτυχία σύνδεσης. Ελέγξτε το Internet.");
    }

    @Test
    public void notificationOpensTheScreenAndTheSessionAnswersPlay() {
        play();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent shows which screen a tap on the notification opens.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Stop", n.actions[0].title.toString());

        MediaMetadata meta = RecordingSession.metadata;
        assertEquals("Ράδιο Καψούρα", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Ζωντανό ραδιόφωνο", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));

        send(RadioService.STOP);
        // The callback is the one set before STOP; onPlay on it is expected to start playing again
        // without a new command through send.
        RecordingSession.callback.onPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RadioService.playing);
        assertEquals(PlaybackState.STATE_PLAYING, RecordingSession.playback.getState());
    }
}
