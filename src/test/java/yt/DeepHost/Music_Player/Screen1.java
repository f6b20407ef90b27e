/*
 * An example screen that fills itself with one vertical arrangement and builds the player inside
 * it. It plays the path from the "song" intent extra at once, and prints each event name to
 * standard output.
 */
package yt.DeepHost.Music_Player;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

/**
 * Example: the app's screen, as App Inventor makes it from a user's blocks. One arrangement holds
 * the player, which plays the song named by the "song" extra; each event is printed as it comes.
 */
public class Screen1 extends Form {
    LinearLayout VerticalArrangement1;
    Music_Player Music_Player1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalArrangement1 = new LinearLayout(this);
        VerticalArrangement1.setOrientation(LinearLayout.VERTICAL);
        // The arrangement must be on screen before the player is attached, because the player puts
        // its view into it.
        setContentView(VerticalArrangement1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Music_Player1 = new Music_Player(this);
        Music_Player1.Music_Player(new AndroidViewComponent() {
            @Override
            public View getView() {
                return VerticalArrangement1;
            }
        });
        // If the intent has no "song" extra, getStringExtra gives null and null is passed on to
        // Play_Music.
        Music_Player1.Play_Music(getIntent().getStringExtra("song"));
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        System.out.println("event: " + eventName);
        // Returning true marks every event as handled, even though it is only printed.
        return true;
    }
}
