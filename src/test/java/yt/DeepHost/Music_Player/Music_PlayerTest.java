/*
 * Robolectric tests for the Music_Player component. A fake screen records every event the player
 * raises, and Robolectric's shadow media player and tag reader are told each test file's length
 * and tags. The player is built around a one-child arrangement in setUp. Each test then drives the
 * player's blocks or taps its views, and moves the main looper's clock forward with run() to
 * simulate playback time. Reflection reads the player's private button, seek bar and MediaPlayer
 * so the tests can check them.
 */
package yt.DeepHost.Music_Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Music_PlayerTest {

    /** A screen with handlers for every event, as the blocks would give it. */
    public static class Screen extends Form {
        /**
         * Only the event names are kept, in the order they arrive, so tests can compare the list
         * as a whole; arguments are dropped.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            // ArrayList.add always returns true, so every event counts as handled, as if the
            // blocks had a handler for each one.
            return events.add(eventName);
        }
    }

    /**
     * A file path that is never created on disk; the shadow player and tag reader answer for it
     * because setUp registers it.
     */
    static final String SONG = "/sdcard/Music/song.mp3";
    static final String STREAM = "http://localhost/radio.mp3";

    /**
     * A fresh screen, arrangement and player are built before each test, so no state carries over
     * between tests.
     */
    Screen screen;
    LinearLayout arrangement;
    Music_Player player;

    @Before
    public void setUp() {
        // The shadow player only knows sources that are registered. 215400 ms with no preparation
        // delay gives "3:35" on the right clock, since 215 s is 3 min 35 s and the extra 400 ms is
        // cut off.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(215400, 0));
        // 90000 ms is 90 s, which the streaming test uses to check buffer and completion numbers.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Tags are registered only for SONG; STREAM and any other path have none, which drives the
        // fallback tests.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue Song");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // setup() takes the activity through create, start and resume, so the screen can host
        // views and answer getSystemService.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        arrangement = new LinearLayout(screen);
        // The arrangement gets one placeholder child so the first test can check that the player's
        // view takes its place and does not add to it.
        arrangement.addView(new View(screen));
        player = new Music_Player(screen);
        // Attaching the player view is what creates its buttons and text fields, so every test
        // relies on this call having run.
        player.Music_Player(new AndroidViewComponent() {
            @Override
            public View getView() {
                return arrangement;
            }
        });
    }

    /**
     * Advances the main looper's clock, which runs every posted callback that falls due, including
     * the player's progress updates and the completion callback.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * These helpers read private fields by name, so renaming a field in Music_Player breaks them
     * only when the tests run, not when they compile.
     */
    ImageView playButton() {
        return ReflectionHelpers.getField(player, "mButtonPlay");
    }

    SeekBar seekBar() {
        return ReflectionHelpers.getField(player, "mSeekBar");
    }

    MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(player, "mPlayer");
    }

    /**
     * Compares pixels with the decoded asset, so it checks the image content rather than which
     * object holds it; the cast fails if the view holds anything other than a BitmapDrawable.
     */
    boolean shows(ImageView view, String asset) throws IOException {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(screen.getAssets().open(asset)));
    }

    @Test
    public void playerViewReplacesTheArrangement() throws IOException {
        assertEquals(1, arrangement.getChildCount());
        assertEquals("Songs Tittle", player.tittle.getText().toString());
        assertEquals("0:00", player.left_time.getText().toString());
        assertEquals("0:00", player.right_time.getText().toString());
        assertTrue(shows(player.icon_art, "ic_music.png"));
        assertTrue(shows(player.more_icon, "more_vert.png"));
        assertTrue(shows(player.main_art, "big_music.png"));
        assertTrue(shows(player.skip_previous, "skip_previous.png"));
        assertTrue(shows(playButton(), "play.png"));
        assertTrue(shows(player.skip_next, "skip_next.png"));
    }

    @Test
    public void replScreenReadsIconsFromTheFolderAppInventorPicks() throws IOException {
        // Copying skip_next's image under the name play.png makes it possible to tell whether the
        // play button was read from this folder or from the app's assets.
        File folder = screen.getFilesDir();
        Files.copy(screen.getAssets().open("skip_next.png"), new File(folder, "play.png").toPath());
        ReplForm repl = Robolectric.buildActivity(ReplForm.class).setup().get();
        Music_Player replPlayer = new Music_Player(repl);
        replPlayer.AppInventor(true);
        // Set after AppInventor(true) and before the view is built, because the icons are read
        // when Music_Player(...) runs.
        replPlayer.parth_appInventor = folder.getPath() + "/";
        replPlayer.Music_Player(new AndroidViewComponent() {
            @Override
            public View getView() {
                return new LinearLayout(repl);
            }
        });
        ImageView button = ReflectionHelpers.getField(replPlayer, "mButtonPlay");
        assertTrue(shows(button, "skip_next.png"));
        // The folder has no skip_next.png, so a null drawable shows that this icon was looked up
        // in the folder too and not in the assets.
        assertEquals(null, replPlayer.skip_next.getDrawable());
    }

    @Test
    public void playMusicShowsTagsAndTimeThenCompletes() throws IOException {
        player.Play_Music(SONG);
        assertEquals("Blue Song", player.tittle.getText().toString());
        assertEquals("The Band", player.artist.getText().toString());
        assertTrue(shows(player.main_art, "big_music.png"));
        assertEquals("3:35", player.right_time.getText().toString());
        assertTrue(shows(playButton(), "pause.png"));
        // After 2000 ms the left clock reads 0:02 and the seek bar reads 2, so the bar's progress
        // is counted in whole seconds.
        run(2000);
        assertEquals("0:02", player.left_time.getText().toString());
        assertEquals(2, seekBar().getProgress());
        // 2000 + 215000 = 217000 ms passes the 215400 ms length, so the track completes within
        // this step.
        run(215000);
        assertTrue(shows(playButton(), "play.png"));
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", player.left_time.getText().toString());
        // The MediaPlayer is expected to be let go at completion and not kept for reuse.
        assertEquals(null, mediaPlayer());
        assertEquals(List.of("onComplete"), screen.events);
    }

    @Test
    public void unreadableOrMissingFileShowsItsNameAndUnknownArtist() throws IOException {
        String other = "/sdcard/Music/other.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The tag reader throws for this path, so the title must fall back to the file name and
        // the artist to "Unknown Artist".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(other), new IllegalArgumentException());
        player.Play_Music(other);
        assertEquals("other.mp3", player.tittle.getText().toString());
        assertEquals("Unknown Artist", player.artist.getText().toString());

        String missing = "/sdcard/Music/missing.mp3";
        // The missing file is played while SONG is 3 s in. The checks below expect the clocks, the
        // button and the MediaPlayer to be reset, not left showing the old track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        player.Play_Music(SONG);
        run(3000);
        player.Play_Music(missing);
        run(1000);
        assertEquals("missing.mp3", player.tittle.getText().toString());
        assertTrue(shows(playButton(), "play.png"));
        assertEquals("0:00", player.left_time.getText().toString());
        assertEquals("0:00", player.right_time.getText().toString());
        assertEquals(null, mediaPlayer());
    }

    @Test
    public void streamShowsSpinnerBufferThenResetsAndPlaysAgain() throws IOException {
        // Runs AsyncTask background work inline; its result is still posted to the main looper, so
        // the spinner stays until the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ProgressBar spinner = ReflectionHelpers.getField(player, "loadingProgressBar");
        player.Online_Music(STREAM);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, playButton().getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, playButton().getVisibility());
        assertTrue(player.isPlaying());
        // The buffering listener is read from the MediaPlayer's own field because the test must
        // call it directly to simulate network progress.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mediaPlayer(), "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mediaPlayer(), 50);
        // 50 % of the 90 s stream is 45 s, so the secondary progress is measured in seconds, like
        // the main progress.
        assertEquals(45, seekBar().getSecondaryProgress());
        // 91000 ms passes the 90000 ms stream length, which triggers completion.
        run(91000);
        assertFalse(player.isPlaying());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", player.left_time.getText().toString());

        // After completion, tapping play prepares the same stream URL again, as the data source
        // check below confirms.
        playButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(mediaPlayer()).getDataSource());

        player.Online_Music(STREAM);
        // A local song started while a stream is still preparing must win: after idling, the
        // player is playing and the spinner is gone.
        player.Play_Music(SONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, playButton().getVisibility());

        String offline = "http://localhost/offline.mp3";
        // An IOException while preparing must leave the play button visible with the play image,
        // and no MediaPlayer.
        ShadowMediaPlayer.addException(DataSource.toDataSource(offline), new IOException(offline));
        player.Online_Music(offline);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, playButton().getVisibility());
        assertTrue(shows(playButton(), "play.png"));
        assertEquals(null, mediaPlayer());
    }

    @Test
    public void playPauseResumeKeepsThePlaceAndReplaysAfterTheEnd() throws IOException {
        // With nothing loaded, the call must not create a player.
        player.Play_Pause_Resume();
        assertEquals(null, mediaPlayer());
        player.Play_Music(SONG);
        run(5000);
        playButton().performClick();
        assertTrue(shows(playButton(), "play.png"));
        // Five seconds pass while paused; the position must stay at 5000 ms and not move on with
        // the clock.
        run(5000);
        player.Play_Pause_Resume();
        assertTrue(shows(playButton(), "pause.png"));
        assertEquals(5000, mediaPlayer().getCurrentPosition());
        // Resuming at 5000 ms and running 211000 ms reaches 216000 ms, which is past 215400, so
        // the track has ended and the next call replays it from 0.
        run(211000);
        player.Play_Pause_Resume();
        assertTrue(player.isPlaying());
        assertEquals(0, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void draggingTheSeekBarSeeksAndResumesThere() {
        player.Play_Music(SONG);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar()).getOnSeekBarChangeListener();
        // A user drag to 60 is read as 60 s. After one more second of play the position is 61000
        // ms.
        drag.onProgressChanged(seekBar(), 60, true);
        run(1000);
        assertEquals(61000, mediaPlayer().getCurrentPosition());
        player.Play_Pause_Resume();
        // A drag while paused must also seek: resuming from 100 s and playing 1 s gives 101000 ms.
        drag.onProgressChanged(seekBar(), 100, true);
        player.Play_Pause_Resume();
        run(1000);
        assertEquals(101000, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void ringingPausesAndIdleResumes() {
        player.Play_Music(SONG);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow phone service reports the state change to registered call-state listeners,
        // which is how the player hears about the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying());
    }

    @Test
    public void customMetadataStaysOverLaterTracks() throws IOException {
        // The custom values are set before play, and the checks expect them to win over the song's
        // own tags and the default images.
        player.Music_Tittle("My Title");
        player.Music_Arist("My Artist");
        player.Music_Cover("skip_next.png");
        player.Music_Icon("skip_previous.png");
        player.Play_Music(SONG);
        assertEquals("My Title", player.tittle.getText().toString());
        assertEquals("My Artist", player.artist.getText().toString());
        assertTrue(shows(player.main_art, "skip_next.png"));
        assertTrue(shows(player.icon_art, "skip_previous.png"));
    }

    @Test
    public void customIconsAndRightIconSize() throws IOException {
        player.Right_Icon("play.png");
        player.Play_Icon("more_vert.png");
        player.Skip_Next_Icon("skip_previous.png");
        player.Skip_Previous_Icon("skip_next.png");
        // Width, height and left margin are given in dp and turned into pixels with the screen
        // density, truncated to int, for example 30 × 1.5 = 45.
        player.Right_Icon_Size(30, 40, 5);
        assertTrue(shows(player.more_icon, "play.png"));
        assertTrue(shows(playButton(), "more_vert.png"));
        assertTrue(shows(player.skip_next, "skip_previous.png"));
        assertTrue(shows(player.skip_previous, "skip_next.png"));
        float density = screen.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams size = (LinearLayout.LayoutParams) player.more_icon.getLayoutParams();
        assertEquals((int) (30 * density), size.width);
        assertEquals((int) (40 * density), size.height);
        assertEquals((int) (5 * density), size.leftMargin);
    }

    @Test
    public void resetRestoresTheViewAndAPausedTrackStartsAgain() throws IOException {
        // A reset with nothing loaded must not throw; the rest of the test depends on getting past
        // it.
        player.Player_Reset();
        player.Right_Icon("play.png");
        player.Play_Music(SONG);
        run(3000);
        player.Play_Pause_Resume();
        // A reset while paused 3 s in must drop the MediaPlayer and restore the default right icon
        // that Right_Icon replaced.
        player.Player_Reset();
        assertTrue(shows(playButton(), "play.png"));
        assertTrue(shows(player.more_icon, "more_vert.png"));
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", player.left_time.getText().toString());
        assertEquals(null, mediaPlayer());

        // After a reset, tapping play starts the song from 0 and not from the 3 s it had reached.
        playButton().performClick();
        assertTrue(player.isPlaying());
        assertEquals(0, mediaPlayer().getCurrentPosition());
    }

    @Test
    public void isPlayingOnlyWhileSoundPlays() {
        assertFalse(player.isPlaying());
        player.Play_Music(SONG);
        assertTrue(player.isPlaying());
        player.Play_Pause_Resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void getTagsFallBackToFileNameAndUnknownArtist() {
        assertEquals("Blue Song", player.Get_Tittle(SONG));
        assertEquals("The Band", player.Get_Artist(SONG));
        // No tags are registered for this path, so the file name and "Unknown Artist" come back; a
        // null path gives empty strings for both.
        assertEquals("untagged.mp3", player.Get_Tittle("/sdcard/untagged.mp3"));
        assertEquals("Unknown Artist", player.Get_Artist("/sdcard/untagged.mp3"));
        assertEquals("", player.Get_Tittle(null));
        assertEquals("", player.Get_Artist(null));
    }

    @Test
    public void storagePathsAndMusicExists() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        // Storage appends its argument to the external storage root as given. Music_Folder adds
        // the slash itself, and Parth also adds ".mp3".
        assertEquals(root + "/Music", player.Storage("/Music"));
        assertEquals(root + "/Music", player.Music_Folder("Music"));
        assertEquals(root + "/Music/song.mp3", player.Parth("Music", "song"));
        // The file does not exist yet, so this is false; it turns true only after the folder and
        // empty file are created.
        assertFalse(player.isMusic_Exists("Music", "song"));
        new File(root, "Music").mkdirs();
        new File(root, "Music/song.mp3").createNewFile();
        assertTrue(player.isMusic_Exists("Music", "song"));
    }

    @Test
    public void tapsReachTheScreensHandlers() {
        player.skip_previous.performClick();
        player.skip_next.performClick();
        player.icon_art.performClick();
        player.tittle.performClick();
        player.artist.performClick();
        player.more_icon.performClick();
        // The title and the artist both raise onClick_Tittle, so the handler cannot tell which one
        // was tapped.
        assertEquals(List.of("Skip_Previous", "Skip_Next", "onClick_Left_Icon", "onClick_Tittle", "onClick_Tittle",
                "onClick_Right_Icon"), screen.events);
    }

    @Test
    public void loadingSwapsSpinnerAndPlayButton() {
        ProgressBar spinner = ReflectionHelpers.getField(player, "loadingProgressBar");
        player.Loading(true);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, playButton().getVisibility());
        player.Loading(false);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, playButton().getVisibility());
    }
}
