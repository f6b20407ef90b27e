/*
 * Runs Screen1 under Robolectric on a real MP3 named by the song system property. It first reads
 * the file's length and tags with mp3agic and registers them with the shadow media player and tag
 * reader, which know nothing of a file until told. The test then prints the title, artist and both
 * clocks at the start, draws the window to target/screen1.png after one second, and advances the
 * clock by the track length before printing the same values again.
 */
package yt.DeepHost.Music_Player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts Screen1 on the phone that Robolectric is, playing the file named by -Dsong, and prints
 * what the screen shows at the start and at the end. Run: mvn test -Dtest=Screen1Start -Dsong=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screen1Start {

    @Test
    public void start() throws Exception {
        // Without -Dsong, "song.mp3" is resolved against the working directory Maven runs the test
        // in.
        String song = System.getProperty("song", "song.mp3");
        // Registration must come first, because Screen1's onCreate starts playback as soon as the
        // activity is built.
        int length = tellThePhone(song);
        Screen1 screen = Robolectric.buildActivity(Screen1.class, new Intent().putExtra("song", song)).setup().get();
        show("start", screen.Music_Player1);

        // Lets one second of playback and layout run, so the picture shows a moving clock and the
        // window has a size.
        run(1000);
        View window = screen.getWindow().getDecorView();
        // Bitmap.createBitmap throws if the window's width or height is 0, so this depends on the
        // window having been laid out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, which Maven makes sure of when it builds the
        // project.
        try (FileOutputStream png = new FileOutputStream("target/screen1.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("picture: target/screen1.png");

        // For a file that could not be read, the length is 0 and the clock does not move.
        run(length);
        show("end", screen.Music_Player1);
    }

    /**
     * Robolectric's media player and tag reader know nothing of a file until told. They are told
     * its length and tags as read from the file itself, or that it cannot be read.
     */
    static int tellThePhone(String song) {
        DataSource source = DataSource.toDataSource(song);
        try {
            Mp3File mp3 = new Mp3File(song);
            // mp3agic's length is a long in milliseconds; the int cast holds tracks up to about 24
            // days.
            int length = (int) mp3.getLengthInMilliseconds();
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(length, 0));
            // ID3v2 tags are preferred when present. The code assigns them to an ID3v1 variable,
            // so only the title and artist that both tag versions share are read.
            ID3v1 tags = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tags != null && tags.getTitle() != null) {
                ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.getTitle());
            }
            if (tags != null && tags.getArtist() != null) {
                ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.getArtist());
            }
            return length;
        } catch (Exception e) {
            ShadowMediaPlayer.addException(source, new FileNotFoundException(song));
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException(song));
            return 0;
        }
    }

    static void run(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void show(String when, Music_Player player) {
        System.out.println(when + ": " + player.tittle.getText() + " | " + player.artist.getText() + " | "
                + player.left_time.getText() + " / " + player.right_time.getText());
    }
}
