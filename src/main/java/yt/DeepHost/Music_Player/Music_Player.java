/*
 * Builds a music-player screen inside an App Inventor arrangement and drives one MediaPlayer,
 * which plays either a local file path or a streamed URL. Music_Player(layout) has to run first:
 * it creates every view, the dp-to-pixel helper card and mHandler, and most other methods use them
 * without null checks. Play_Music goes through Paly, which prepares on the calling thread and
 * reads tags via matadata. Online_Music goes through Online_Play, which prepares on an AsyncTask
 * and shows a spinner in place of the play button meanwhile. Both call stopPlaying before creating
 * a player, then start a Handler ticker that updates the seek bar and time labels each second. The
 * play button, the phone-call listener and Player_Reset share mPlayer, pause, length, online_mode,
 * filePath and audio_url to pause, resume or restart the current source.
 */
package yt.DeepHost.Music_Player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Non-visible component whose UI lives in a caller-supplied arrangement. It implements
 * OnBufferingUpdateListener so Online_Play can register the component itself for buffering
 * progress. READ_PHONE_STATE backs the call-state listener, and READ_EXTERNAL_STORAGE backs
 * reading local songs and the icon files used while running in the companion.
 */
@DesignerComponent(
        version = 4,
        description = "<p>Acme Labs - Music Player Extension " +
                "<br><br> <a href = \"https://channel.example/AcmeLabs\" target = \"_blank\">Youtube Channel Link</a> </a> " +
                "<br><br></p>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://media.example/image/ic.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET," +"android.permission.ACCESS_NETWORK_STATE," +"android.permission.READ_EXTERNAL_STORAGE," +"android.permission.READ_PHONE_STATE")
public class Music_Player extends AndroidNonvisibleComponent implements Component, MediaPlayer.OnBufferingUpdateListener {

    public static final int VERSION = 1;
    private static final String LOG_TAG = "Paytm";

    /**
     * Kept as a field after the constructor registers phoneListener with it for call-state
     * changes.
     */
    TelephonyManager telManager;
    /**
     * True when the form is a ReplForm. Every icon load then reads a file from parth_appInventor
     * or parth_makeroid through the content resolver instead of opening a packaged asset.
     */
    public boolean isRepl = false;
    /**
     * Set by the AppInventor designer property and read only when isRepl is true, to choose which
     * of the two folder prefixes icon names are appended to.
     */
    public boolean appInventor = false;
    /**
     * The icon file name is appended directly to this prefix, so it must end with a separator, as
     * "pause.png" becomes ".../assets/pause.png".
     */
    public String parth_appInventor = "/mnt/sdcard/AppInventor/assets/";
    public String parth_makeroid = "/mnt/sdcard/Makeroid/assets/";
    /**
     * Last URL given to Online_Music. Play_Pause_Resume streams it again when online_mode is set
     * and there is no paused player to resume.
     */
    public String audio_url = "";
    String audioUrl = "https://media.example/video/sample.mp3";

    /**
     * Its max is the track length in whole seconds, set by initializeSeekBar, and a user drag
     * seeks to the chosen second times 1000 ms.
     */
    private SeekBar mSeekBar;
    /**
     * The current player, or null when nothing is loaded. stopPlaying stops, releases and nulls
     * it, and Online_Play and Paly call stopPlaying before assigning a new one, so an old player
     * is released before it is replaced.
     */
    private MediaPlayer mPlayer;
    private Context mContext;
    /**
     * Created by Music_Player(layout) on the calling thread, so ticker callbacks run on that
     * thread. stopPlaying removes callbacks only when it exists.
     */
    private Handler mHandler;
    /**
     * The ticker posted by initializeSeekBar. It reposts itself every 1000 ms, so it keeps running
     * until stopPlaying removes it.
     */
    private Runnable mRunnable;
    /**
     * Shows play.png while stopped or paused and pause.png while playing. Its click handler runs
     * Play_Pause_Resume.
     */
    private ImageView mButtonPlay;
    /**
     * Embedded picture bytes from the last matadata call, or null when the file has none.
     */
    byte []art;
    /**
     * Both duration fields hold the stream length in ms as recorded in Online_Play's
     * onPostExecute.
     */
    private int realtimeLength;
    private int mediaFileLength;
    public boolean one_time_loading;
    /**
     * Replaced by a new retriever on every matadata call and released in that method's finally
     * block.
     */
    private MediaMetadataRetriever metaRetriver;
    /**
     * View of the layout passed to Music_Player(layout). All of its children are removed and
     * replaced by the player tree.
     */
    private ViewGroup arrangement;

    int right_icon_width;
    int right_icon_height;
    int right_icon_margin_left;
    /**
     * Title bar height in dp, converted through card.getPixels. It is static, so a change affects
     * every instance.
     */
    public static int mini_hight = 68;
    /**
     * Static fields are overwritten by each constructed component. design reads
     * Music_Player.context, so a component must exist before a design is built.
     */
    public static ComponentContainer container;
    public static Context context;
    private Activity mActivity;

    /**
     * Rebuilt by every Music_Player(layout) call. Right_Icon_Size calls card.getPixels, so it
     * needs the layout built first.
     */
    public static design card;
    public static String myfile;

    /**
     * True only while a player is paused with its position kept in length, by the button or by a
     * ringing call. Resume, stopPlaying and both play entry points clear it.
     */
    boolean pause = false;

    /**
     * Set by Music_Tittle, Music_Arist, Music_Cover and Music_Icon and never set back to false
     * here, so after any of them Play_Music stops overwriting the views with file tags.
     */
    public boolean custom_matadata = false;
    /**
     * Position in ms where playback resumes. Pausing stores the current position, and a user drag
     * on the seek bar also writes it, so a later resume continues from the dragged point.
     */
    private int length;

    TextView left_time,right_time,artist,tittle;
    ImageView main_art,icon_art,more_icon;
    ProgressBar loadingProgressBar;

    ImageView skip_previous,skip_next;

    public Activity activity;
    LinearLayout.LayoutParams right_icon_panding;

    /**
     * Last local path given to Play_Music. While it is null and online_mode is false, the play
     * button does nothing.
     */
    String filePath;
    /**
     * Set true by Online_Music and Online_Play and false by Play_Music and Paly. It decides
     * whether a restart streams audio_url again or reopens filePath.
     */
    private boolean online_mode = false;

    /**
     * Stores the container and context in static fields that design and asset loading read,
     * detects companion mode, then starts listening for call-state changes.
     */
    public Music_Player(ComponentContainer container) {
        super(container.$form());
        Log.d("Paytm_Merchant", "Paytm Created");
        Music_Player.container = container;
        context = container.$context();
        this.activity = container.$context();

        // A ReplForm means the app is running in the live-testing companion, where the extension's
        // assets are read from storage folders instead of the package.
        if (container.$form() instanceof ReplForm) {
            isRepl = true;
        }
        telManager = (TelephonyManager) container.$context().getSystemService(Context.TELEPHONY_SERVICE);
        // phoneListener is already assigned here, because instance field initializers run right
        // after super() and before the rest of the constructor body.
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Pauses on a ringing call and resumes when the call state returns to idle. OFFHOOK is not
     * handled, so an answered call keeps the music paused until it ends. Every exception is
     * swallowed, so a failure here never reaches the caller.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // The pause flag does not record why playback stopped, so a pause made
                        // with the button is also resumed when an idle state arrives.
                        if (pause) {
                            // Seeking to the saved position before start continues where the
                            // ringing call or the button paused it.
                            mPlayer.seekTo(length);
                            mPlayer.start();
                            if (isRepl) {
                                Uri mypath = null;
                                if (appInventor) {
                                    mypath = Uri.fromFile(new File(parth_appInventor+"pause.png"));
                                } else {
                                    mypath = Uri.fromFile(new File(parth_makeroid+"pause.png"));
                                }
                                try {
                                    Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                                    mButtonPlay.setImageBitmap(bm);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    InputStream ims = container.$context().getAssets().open("pause.png");
                                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                                    mButtonPlay.setImageBitmap(bmp);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            pause = false;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            if (mPlayer != null) {
                                // A player already paused keeps its saved length untouched; only
                                // one that is actually playing is paused and its position stored.
                                if (!pause) {
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.pause();
                                        // The position is read after pausing, so it matches where
                                        // the audio stopped.
                                        length = mPlayer.getCurrentPosition();
                                        if (isRepl) {
                                            Uri mypath = null;
                                            if (appInventor) {
                                                mypath = Uri.fromFile(new File(parth_appInventor+"play.png"));
                                            } else {
                                                mypath = Uri.fromFile(new File(parth_makeroid+"play.png"));
                                            }
                                            try {
                                                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                                                mButtonPlay.setImageBitmap(bm);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                InputStream ims = container.$context().getAssets().open("play.png");
                                                Bitmap bmp = BitmapFactory.decodeStream(ims);
                                                mButtonPlay.setImageBitmap(bmp);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        pause = true;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Designer boolean, default False. It only affects companion runs, choosing parth_appInventor
     * over parth_makeroid for icon files.
     */
    @DesignerProperty(
            defaultValue = "False",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN
    )
    @SimpleProperty
    public void AppInventor(boolean value) {
        this.appInventor = value;
    }

    /**
     * Joins the external storage root and parth with no separator, so parth should start with "/":
     * "/Music" gives "<root>/Music".
     */
    @SimpleFunction
    public String Storage(String parth) {
        return Environment.getExternalStorageDirectory()+parth;
    }

    /**
     * Must run before any method that touches views. It builds the title bar, the cover image and
     * the bottom controls, replaces everything inside layout with them, and creates mHandler.
     */
    @SimpleFunction
    public void Music_Player(AndroidViewComponent layout) {

        // design reads display metrics from the static context, so getPixels uses this device's
        // density.
        card = new design();

        LinearLayout main_layout = new LinearLayout(container.$context());
        main_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.setBackgroundColor(Color.WHITE);

        LinearLayout tittle_bar = new LinearLayout(container.$context());
        tittle_bar.setGravity(Gravity.CENTER);
        tittle_bar.setOrientation(LinearLayout.HORIZONTAL);
        // Title bar height is mini_hight dp. For example 68 dp at density 2.0 gives 136 px.
        tittle_bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,card.getPixels(mini_hight)));

        icon_art = new ImageView(container.$context());
        LinearLayout.LayoutParams icon_size = new LinearLayout.LayoutParams(card.getPixels(50), card.getPixels(50));
        icon_art.setLayoutParams(icon_size);
        // The margins are set on the same params object already given to icon_art, so they still
        // apply at layout time.
        icon_size.setMargins(card.getPixels(10),card.getPixels(10),card.getPixels(10),card.getPixels(10));

        icon_art.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_Left_Icon();
            }
        });

        LinearLayout tittle_layout = new LinearLayout(container.$context());
        // Weight 1 lets the title block take the width left between the left icon and the more
        // icon.
        tittle_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
        tittle_layout.setOrientation(LinearLayout.VERTICAL);

        tittle = new TextView(container.$context());
        tittle.setText("Songs Tittle");
        tittle.setTextColor(Color.BLACK);
        tittle.setTextSize(18);
        // Scrolling movement, selection and single-line mode keep a long title on one line inside
        // the fixed bar.
        tittle.setMovementMethod(new ScrollingMovementMethod());
        tittle.setSelected(true);
        tittle.setSingleLine();
        tittle.setPadding(0,card.getPixels(10),0,0);
        tittle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tittle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_Tittle();
            }
        });

        artist = new TextView(container.$context());
        artist.setText("Acme Labs");
        artist.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        artist.setPadding(0,card.getPixels(5),0,0);
        artist.setMovementMethod(new ScrollingMovementMethod());
        artist.setSelected(true);
        artist.setSingleLine();
        artist.setTextColor(Color.GRAY);

        // Tapping the artist line raises the same onClick_Tittle event as tapping the title.
        artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_Tittle();
            }
        });

        more_icon = new ImageView(container.$context());
        more_icon.setLayoutParams(new LinearLayout.LayoutParams(card.getPixels(40), card.getPixels(60)));

        // Same load pattern as every icon here: in the companion, the file under the chosen folder
        // is read through the content resolver; otherwise the packaged asset is opened. An
        // IOException is only printed and leaves the view without that image.
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"more_vert.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"more_vert.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                more_icon.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("more_vert.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                more_icon.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        more_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick_Right_Icon();
            }
        });

        main_art = new ImageView(container.$context());
        // Weight 1 with MATCH_PARENT lets the cover fill the height between the title bar and the
        // bottom controls.
        main_art.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        LinearLayout buttom_layout = new LinearLayout(container.$context());
        buttom_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttom_layout.setOrientation(LinearLayout.VERTICAL);

        mSeekBar = new SeekBar(container.$context());
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Tints both the track and the thumb red.
        mSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        LinearLayout timer_layout = new LinearLayout(container.$context());
        timer_layout.setOrientation(LinearLayout.HORIZONTAL);
        timer_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        timer_layout.setPadding(card.getPixels(20),card.getPixels(10),card.getPixels(20),card.getPixels(10));

        left_time = new TextView(container.$context());
        left_time.setTextSize(16);
        left_time.setText("0:00");
        left_time.setTextColor(Color.GRAY);
        left_time.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout speace_layout = new LinearLayout(container.$context());
        // Weight 1 on this empty spacer pushes right_time to the right edge, opposite left_time.
        speace_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));

        right_time = new TextView(container.$context());
        right_time.setTextSize(16);
        right_time.setText("0:00");
        right_time.setTextColor(Color.GRAY);
        right_time.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout action_layout = new LinearLayout(container.$context());
        action_layout.setGravity(Gravity.CENTER);
        action_layout.setOrientation(LinearLayout.HORIZONTAL);
        action_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        skip_previous = new ImageView(container.$context());
        skip_previous.setLayoutParams(new LinearLayout.LayoutParams(card.getPixels(45), card.getPixels(45)));

        skip_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Skip_Previous();
            }
        });

        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"skip_previous.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"skip_previous.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                skip_previous.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("skip_previous.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                skip_previous.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mButtonPlay = new ImageView(container.$context());
        LinearLayout.LayoutParams btn_play_size = new LinearLayout.LayoutParams(card.getPixels(60), card.getPixels(60));
        mButtonPlay.setLayoutParams(btn_play_size);
        // btn_play_size is also given to loadingProgressBar below, so the spinner sits in the same
        // 60 dp slot with the same side margins when Loading swaps the two.
        btn_play_size.setMargins(card.getPixels(20),0,card.getPixels(20),0);

        loadingProgressBar = new ProgressBar(context);
        loadingProgressBar.setLayoutParams(btn_play_size);
        loadingProgressBar.setVisibility(View.GONE);
        loadingProgressBar.setPadding(0,0,0,card.getPixels(10));
        // The spinner is tinted with an opaque red.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(0xffcc0000, PorterDuff.Mode.MULTIPLY);

        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"play.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"play.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                mButtonPlay.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("play.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                mButtonPlay.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        skip_next = new ImageView(container.$context());
        skip_next.setLayoutParams(new LinearLayout.LayoutParams(card.getPixels(45), card.getPixels(45)));

        skip_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Skip_Next();
            }
        });

        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"skip_next.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"skip_next.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                skip_next.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("skip_next.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                skip_next.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"big_music.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"big_music.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                main_art.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("big_music.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                main_art.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"ic_music.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"ic_music.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                icon_art.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("ic_music.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                icon_art.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        tittle_bar.addView(icon_art);
        tittle_layout.addView(tittle);
        tittle_layout.addView(artist);
        tittle_bar.addView(tittle_layout);
        tittle_bar.addView(more_icon);
        // Both gradient stops carry alpha in the leading byte, so the bar is partly see-through
        // over the white background.
        GradientDrawable gd_tittle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#b4fafafa"), Color.parseColor("#b4909090")});
        gd_tittle.setCornerRadius(0f);
        tittle_bar.setBackground(gd_tittle);
        main_layout.addView(tittle_bar);
        main_layout.addView(main_art);

        // Same two colors in reverse order, so the bottom bar's gradient runs the opposite way to
        // the title bar's.
        GradientDrawable gd_buttom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#b4909090"), Color.parseColor("#b4fafafa")});
        gd_buttom.setCornerRadius(0f);
        action_layout.setBackground(gd_buttom);

        buttom_layout.addView(mSeekBar);
        timer_layout.addView(left_time);
        timer_layout.addView(speace_layout);
        timer_layout.addView(right_time);

        buttom_layout.addView(timer_layout);

        action_layout.addView(skip_previous);
        action_layout.addView(mButtonPlay);
        action_layout.addView(loadingProgressBar);
        action_layout.addView(skip_next);
        buttom_layout.addView(action_layout);
        main_layout.addView(buttom_layout);

        // The component passed in must have a ViewGroup view. Anything placed in it in the
        // designer is removed here.
        arrangement = (ViewGroup) layout.getView();
        arrangement.removeAllViews();
        arrangement.addView(main_layout);
        // The ticker is bound to this thread's looper.
        mHandler = new Handler();

        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before any Online_Music or Play_Music call do nothing, since neither a
                // stream nor a file path is known yet.
                if (online_mode) {
                    Play_Pause_Resume();
                } else if (filePath != null){
                    Play_Pause_Resume();
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user drags, so the ticker's own setProgress calls never seek.
                // Dragging to 75 seeks to 75000 ms and stores that as length.
                if (mPlayer != null && b) {
                    length = i * 1000;
                    mPlayer.seekTo(i * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Plays a local file on the calling thread. Tags replace the title, artist and art unless
     * custom metadata was set. filePath is stored even if opening failed, so the play button will
     * try that path again. A null path only clears online_mode and the buffered mark.
     */
    @SimpleFunction
    public void Play_Music(String path) {
        online_mode = false;
        // Clears the buffered mark left by an earlier stream. This needs mSeekBar, so
        // Music_Player(layout) must have run.
        mSeekBar.setSecondaryProgress(0);
        if (path != null) {
            Paly(path);
            if (!custom_matadata) {
                matadata(path);
            }
            pause = false;
            this.filePath = path;
        }
    }

    /**
     * Starts streaming; preparation finishes later on a background thread. audio_url is stored so
     * the play button can stream the same URL again.
     */
    @SimpleFunction
    public void Online_Music(String url) {
        online_mode = true;
        mSeekBar.setSecondaryProgress(0);
        if (url != null) {
            Online_Play(url);
            pause = false;
            audio_url = url;
        }
    }

    /**
     * Swaps the play button for the spinner or back. Online_Play turns it on before preparing and
     * off when done.
     */
    @SimpleProperty
    public void Loading(boolean loading) {
        if (loading) {
            mButtonPlay.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            mButtonPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any of these setters marks the metadata as custom, so later Play_Music calls keep the text
     * and images set here.
     */
    @SimpleProperty
    public void Music_Tittle(String text) {
        custom_matadata = true;
        tittle.setText(text);
    }

    @SimpleProperty
    public void Music_Arist(String text) {
        custom_matadata = true;
        artist.setText(text);
    }

    /**
     * parth is a file name inside the chosen companion folder, or a packaged asset name in a built
     * app.
     */
    @SimpleProperty
    public void Music_Cover(String parth) {
        custom_matadata = true;
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                main_art.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                main_art.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loading as Music_Cover, but into the small title-bar icon.
     */
    @SimpleProperty
    public void Music_Icon(String parth) {
        custom_matadata = true;
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                icon_art.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                icon_art.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False when no player exists, when it is paused, and while a stream is still preparing.
     */
    @SimpleFunction
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Takes dp values and sets only a left margin. W 40, H 60 and margin 8 at density 3 give a 120
     * by 180 px icon with a 24 px left margin.
     */
    @SimpleFunction
    public void Right_Icon_Size(int W, int H, int margin) {
        right_icon_panding = new LinearLayout.LayoutParams(card.getPixels(W),card.getPixels(H));
        right_icon_panding.setMargins(card.getPixels(margin),0,0,0);
        more_icon.setLayoutParams(right_icon_panding);
    }

    /**
     * Does nothing without a player. Otherwise it restores the play and more icons, zeroes the bar
     * and elapsed label, then releases the player. right_time, filePath and audio_url are kept, so
     * the button can start the same source again.
     */
    @SimpleFunction
    public void Player_Reset() {
        if (mPlayer != null) {
            if (isRepl) {
                Uri mypath = null;
                if (appInventor) {
                    mypath = Uri.fromFile(new File(parth_appInventor+"play.png"));
                } else {
                    mypath = Uri.fromFile(new File(parth_makeroid+"play.png"));
                }
                try {
                    Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                    mButtonPlay.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    InputStream ims = container.$context().getAssets().open("play.png");
                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                    mButtonPlay.setImageBitmap(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (isRepl) {
                Uri mypath = null;
                if (appInventor) {
                    mypath = Uri.fromFile(new File(parth_appInventor+"more_vert.png"));
                } else {
                    mypath = Uri.fromFile(new File(parth_makeroid+"more_vert.png"));
                }
                try {
                    Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                    more_icon.setImageBitmap(bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    InputStream ims = container.$context().getAssets().open("more_vert.png");
                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                    more_icon.setImageBitmap(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mSeekBar.setProgress(0);
            left_time.setText("0:00");
            stopPlaying();
        }
    }

    /**
     * With a playing player, pauses and stores the position. With a player that exists but is not
     * playing, such as a stream still preparing, restarts the source. With a paused player,
     * resumes from length. With no player at all, restarts the source.
     */
    @SimpleFunction
    public void Play_Pause_Resume() {
        if (mPlayer != null && !pause) {
            if (mPlayer.isPlaying()) {
                // The position is stored right after pausing so a resume or a ringing call picks
                // up at the same point.
                mPlayer.pause();
                length = mPlayer.getCurrentPosition();
                if (isRepl) {
                    Uri mypath = null;
                    if (appInventor) {
                        mypath = Uri.fromFile(new File(parth_appInventor+"play.png"));
                    } else {
                        mypath = Uri.fromFile(new File(parth_makeroid+"play.png"));
                    }
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                        mButtonPlay.setImageBitmap(bm);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        InputStream ims = container.$context().getAssets().open("play.png");
                        Bitmap bmp = BitmapFactory.decodeStream(ims);
                        mButtonPlay.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                pause = true;
            } else {
                pause = false;
                // Restarting a stream calls Online_Play, which releases the pending player, so
                // that task's onPostExecute only hides the spinner.
                if (online_mode || filePath != null) {
                    if (online_mode) {
                        Online_Play(audio_url);
                    } else {
                        Paly(filePath);
                    }
                }
            }
        } else {
            if (pause) {
                // Seeks to the saved position first, which also covers a drag made while paused.
                mPlayer.seekTo(length);
                mPlayer.start();
                if (isRepl) {
                    Uri mypath = null;
                    if (appInventor) {
                        mypath = Uri.fromFile(new File(parth_appInventor+"pause.png"));
                    } else {
                        mypath = Uri.fromFile(new File(parth_makeroid+"pause.png"));
                    }
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                        mButtonPlay.setImageBitmap(bm);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        InputStream ims = container.$context().getAssets().open("pause.png");
                        Bitmap bmp = BitmapFactory.decodeStream(ims);
                        mButtonPlay.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                pause = false;
            } else {
                if (!pause) {
                    if (online_mode || filePath != null) {
                        if (online_mode) {
                            Online_Play(audio_url);
                        } else {
                            Paly(filePath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens its own retriever on path. A missing title tag or any failure gives the part after the
     * last '/', so "/sdcard/Music/song.mp3" gives "song.mp3", and a path without '/' is returned
     * whole. A null path gives "".
     */
    @SimpleFunction
    public String Get_Tittle(String path) {
        String tittle = "";
        if (path != null) {
            try {
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(path);
                // The embedded picture is fetched and discarded here; only the title tag is used.
                metaRetriver.getEmbeddedPicture();
                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null) {
                    tittle = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                } else {
                    tittle = path.substring(path.lastIndexOf('/')+1);
                }
                metaRetriver.release();
            }
            catch (Exception e) {
                tittle = path.substring(path.lastIndexOf('/')+1);
            }
        }
        return tittle;
    }

    /**
     * A null path gives "". A missing artist tag or any failure gives "Unknown Artist".
     */
    @SimpleFunction
    public String Get_Artist(String path) {
        String artist;
        try {
            artist = "";
            if (path != null) {
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(path);
                metaRetriver.getEmbeddedPicture();
                if (metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) {
                    artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                } else {
                    artist = "Unknown Artist";
                }
                metaRetriver.release();
            }
        } catch (Exception e) {
            artist = "Unknown Artist";
        }
        return artist;
    }


    /**
     * Icon setters here take a file name resolved the same way as the built-in icons: under the
     * chosen companion folder, or as a packaged asset.
     */
    @SimpleFunction
    public void Right_Icon(String parth) {
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                more_icon.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                more_icon.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also used internally with "play.png" to put the play image back after a stream fails or
     * ends.
     */
    @SimpleFunction
    public void Play_Icon(String parth) {
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                mButtonPlay.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                mButtonPlay.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SimpleFunction
    public void Skip_Next_Icon(String parth) {
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                skip_next.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                skip_next.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SimpleFunction
    public void Skip_Previous_Icon(String parth) {
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+parth));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+parth));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                skip_previous.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open(parth);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                skip_previous.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raised by the local player's completion listener after the player has been released, so the
     * block sees isPlaying as false. The stream completion listener does not raise it.
     */
    @SimpleEvent
    public void onComplete() {
        EventDispatcher.dispatchEvent(this, "onComplete");
    }

    /**
     * Raised by a tap on the previous-track image; the component itself changes no track.
     */
    @SimpleEvent
    public void Skip_Previous() {
        EventDispatcher.dispatchEvent(this, "Skip_Previous");
    }

    /**
     * Raised by a tap on the next-track image; choosing and starting the next track is left to the
     * block.
     */
    @SimpleEvent
    public void Skip_Next() {
        EventDispatcher.dispatchEvent(this, "Skip_Next");
    }

    /**
     * Raised by a tap on the small icon at the left of the title bar.
     */
    @SimpleEvent
    public void onClick_Left_Icon() {
        EventDispatcher.dispatchEvent(this,"onClick_Left_Icon");
    }

    @SimpleEvent
    public void onClick_Tittle() {
        EventDispatcher.dispatchEvent(this,"onClick_Tittle");
    }

    /**
     * Raised by a tap on the more icon at the right of the title bar.
     */
    @SimpleEvent
    public void onClick_Right_Icon() {
        EventDispatcher.dispatchEvent(this,"onClick_Right_Icon");
    }

    // online
    public void Online_Play(String audioUrl) {
        // Releases any current player, creates a new one that reports buffering to this component,
        // shows the pause image, then prepares the URL on a worker thread. onPostExecute runs on
        // the main thread and starts playback and the ticker.
        online_mode = true;
        stopPlaying();
        mPlayer = new MediaPlayer();
        // The component's onBufferingUpdate turns buffered percent into the seek bar's secondary
        // progress.
        mPlayer.setOnBufferingUpdateListener(this);
        // This task's own player. A later Play_Music, Online_Music or Player_Reset replaces or
        // releases mPlayer while the stream is still being prepared.
        final MediaPlayer player = mPlayer;

        AsyncTask<String, String, String> mp3Play = new AsyncTask<String, String, String>() {

            // Runs on the thread that calls execute, before the worker starts, so the spinner
            // appears at once.
            @Override
            protected void onPreExecute() {
                Loading(true);
            }

            @Override
            @SuppressLint("WrongThread")
            protected String doInBackground(String... strings) {
                // Errors from setDataSource or prepare are dropped without logging. The URL is
                // returned only once prepared, so onPostExecute gets null after a failure.
                try {
                    // setDataSource and prepare block on the network, which is why they run off
                    // the main thread.
                    player.setDataSource(strings[0]);
                    player.prepare();
                    return strings[0];
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // A replaced or released player is left alone; only the spinner goes.
                if (player != mPlayer) {
                    Loading(false);
                    return;
                }
                // Nothing could be prepared, so nothing is started: the view shows a stopped player.
                if (s == null) {
                    Play_Icon("play.png");
                    mSeekBar.setProgress(0);
                    left_time.setText("0:00");
                    right_time.setText("0:00");
                    stopPlaying();
                    Loading(false);
                    return;
                }
                // Duration in ms of the prepared stream.
                mediaFileLength = mPlayer.getDuration();
                realtimeLength = mediaFileLength;

                // A freshly prepared player is not playing, so the start branch is the one
                // normally taken.
                if (!mPlayer.isPlaying()) {
                    mPlayer.start();

                    // Labels are filled at once, and the ticker then refreshes them every second.
                    getAudioStats();
                    initializeSeekBar();
                } else {
                    mPlayer.pause();
                }
                Loading(false);
            }
        };
        // The pause image is set before the stream is ready; the spinner hides the button until
        // Loading(false).
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"pause.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"pause.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                mButtonPlay.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("pause.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                mButtonPlay.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On the default executor AsyncTasks run one at a time, so a second stream waits for this
        // prepare to finish before its own begins.
        mp3Play.execute(audioUrl);
        // Completion can only fire after onPostExecute starts the player, so setting the listener
        // after execute still catches it. It resets the view and releases the player without
        // raising onComplete.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Play_Icon("play.png");
                mSeekBar.setProgress(0);
                left_time.setText("0:00");
                stopPlaying();
            }
        });
    }

    //Paly
    public void Paly(String path) {
        // Opens and prepares path on the calling thread, then starts at once. Only IOException is
        // caught; it resets the view and releases the player. Other exceptions from setDataSource
        // or prepare reach the caller.
        online_mode = false;
        stopPlaying();
        mPlayer = new MediaPlayer();
        if (path != null) {
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing could be opened, so nothing is started: the view shows a stopped player.
                Play_Icon("play.png");
                mSeekBar.setProgress(0);
                left_time.setText("0:00");
                right_time.setText("0:00");
                stopPlaying();
                return;
            }
        }

        // Started before the image swap and stats, so getAudioStats reads a live player.
        mPlayer.start();
        if (isRepl) {
            Uri mypath = null;
            if (appInventor) {
                mypath = Uri.fromFile(new File(parth_appInventor+"pause.png"));
            } else {
                mypath = Uri.fromFile(new File(parth_makeroid+"pause.png"));
            }
            try {
                Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                mButtonPlay.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                InputStream ims = container.$context().getAssets().open("pause.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                mButtonPlay.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shows 0:00 and the full length, then the ticker keeps both labels and the bar moving.
        getAudioStats();
        initializeSeekBar();
        // Replaces the component-level listener with one that does the same thing: buffered
        // percent becomes secondary progress, as that share of the bar.
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                mSeekBar.setSecondaryProgress(i * mSeekBar.getMax() / 100);
            }
        });
        // Resets the image, bar and elapsed label and releases the player, then raises onComplete
        // last so the block sees no active player.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (isRepl) {
                    Uri mypath = null;
                    if (appInventor) {
                        mypath = Uri.fromFile(new File(parth_appInventor+"play.png"));
                    } else {
                        mypath = Uri.fromFile(new File(parth_makeroid+"play.png"));
                    }
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                        mButtonPlay.setImageBitmap(bm);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        InputStream ims = container.$context().getAssets().open("play.png");
                        Bitmap bmp = BitmapFactory.decodeStream(ims);
                        mButtonPlay.setImageBitmap(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mSeekBar.setProgress(0);
                left_time.setText("0:00");
                stopPlaying();
                onComplete();
            }
        });
    }
    // isMusic_Exists
    @SimpleFunction
    public boolean isMusic_Exists(String folder,String name) {
        // Adds ".mp3", so name is given without an extension: folder "Music" and name "song" check
        // "<root>/Music/song.mp3".
        File file = new File(Environment.getExternalStorageDirectory()+"/"+folder+"/"+name+".mp3");
        return file.exists();
    }

    // get path
    @SimpleFunction
    public String Parth(String folder,String Name) {
        // Builds the same path as isMusic_Exists without checking that the file exists.
        File file = new File(Environment.getExternalStorageDirectory()+"/"+folder+"/"+Name+".mp3");
        return file.getPath();
    }

    // Songs Folder
    @SimpleFunction
    public String Music_Folder(String folder) {
        // Only joins the storage root and folder; nothing is created or checked.
        File file = new File(Environment.getExternalStorageDirectory()+"/"+folder);
        return file.getPath();
    }

    // matadata
    public void matadata(String path) {
        // Fills the cover, icon, title and artist from the file's tags; a null path changes
        // nothing. A title or artist tag that is missing is null, and setText(null) shows empty
        // text.
        if (path != null) {
            try {
                // The new retriever is kept in the field so the finally block can release it.
                metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(path);
                // Returns null when the file has no embedded picture. The art.length read then
                // throws, and the catch below puts the default images back, with the title and
                // artist from the tags when the file can be read.
                art = metaRetriver.getEmbeddedPicture();
                Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                main_art.setImageBitmap(songImage);
                icon_art.setImageBitmap(songImage);
                tittle.setText(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                artist.setText(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            } catch (Exception e) {
                // Get_Tittle and Get_Artist fall back to the file name and "Unknown Artist".
                tittle.setText(Get_Tittle(path));

                if (isRepl) {
                    Uri mypath = null;
                    if (appInventor) {
                        mypath = Uri.fromFile(new File(parth_appInventor+"big_music.png"));
                    } else {
                        mypath = Uri.fromFile(new File(parth_makeroid+"big_music.png"));
                    }
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                        main_art.setImageBitmap(bm);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        InputStream ims = container.$context().getAssets().open("big_music.png");
                        Bitmap bmp = BitmapFactory.decodeStream(ims);
                        main_art.setImageBitmap(bmp);
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }

                if (isRepl) {
                    Uri mypath = null;
                    if (appInventor) {
                        mypath = Uri.fromFile(new File(parth_appInventor+"ic_music.png"));
                    } else {
                        mypath = Uri.fromFile(new File(parth_makeroid+"ic_music.png"));
                    }
                    try {
                        Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mypath));
                        icon_art.setImageBitmap(bm);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        InputStream ims = container.$context().getAssets().open("ic_music.png");
                        Bitmap bmp = BitmapFactory.decodeStream(ims);
                        icon_art.setImageBitmap(bmp);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                artist.setText(Get_Artist(path));
            } finally {
                try {
                    // Runs whether or not reading succeeded, including after the fallback path;
                    // the retriever was created before anything could throw.
                    metaRetriver.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when there is no player. Otherwise it stops and releases it, clears pause and
     * removes the ticker. length is left as it was.
     */
    protected void stopPlaying() {
        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.setLooping(false);
            mPlayer.release();
            mPlayer = null;
            pause = false;
            if (mHandler != null) {
                // The ticker reposts itself even when mPlayer is null, so only this removal stops
                // it.
                mHandler.removeCallbacks(mRunnable);
            }
        }
    }

    /**
     * Needs a non-null mPlayer. Left shows elapsed time and right shows total length, both through
     * milliSecondsToTimer.
     */
    protected void getAudioStats() {
        left_time.setText(milliSecondsToTimer(mPlayer.getCurrentPosition()));
        right_time.setText(milliSecondsToTimer(mPlayer.getDuration()));
    }

    /**
     * Turns ms into "m:ss", or "h:m:ss" when an hour or more. 65000 gives "1:05". 3725000 gives 1
     * hour, 2 minutes and 5 seconds, so "1:2:05", since only seconds are zero-padded.
     */
    public String milliSecondsToTimer(long milliSeconds){
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int)( milliSeconds / (1000 * 60 * 60));
        // The remainder under one hour is below 3,600,000, so it fits in int before the division
        // into minutes.
        int minutes = (int)(milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

    protected void initializeSeekBar() {
        // Max in whole seconds, truncated: 215400 ms gives 215. MediaPlayer reports -1 when no
        // duration is known, and -1 / 1000 is 0 in integer division.
        mSeekBar.setMax(mPlayer.getDuration() / 1000);
        // Each tick moves the bar to the current second and refreshes both labels. setProgress
        // from here is not a user change, so it does not seek.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    int mCurrentPosition = mPlayer.getCurrentPosition() / 1000;
                    mSeekBar.setProgress(mCurrentPosition);
                    getAudioStats();
                }
                // Reposted unconditionally, so only stopPlaying ends the loop.
                mHandler.postDelayed(mRunnable, 1000);
            }
        };
        // The first tick comes a second later; the labels were already filled by getAudioStats
        // before this call.
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * i is the buffered percentage from 0 to 100. The bar's max is in seconds, so secondary
     * progress is that share of the max.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        // At 50 percent buffered and a max of 200 seconds, secondary progress becomes 50 * 200 /
        // 100 = 100.
        mSeekBar.setSecondaryProgress(i * mSeekBar.getMax() / 100);
    }

    // Screen metrics used to convert dp values to pixels
    public static class design {
        /**
         * All fields are static and rewritten by each construction, so every instance shares the
         * latest metrics.
         */
        public static int width;
        public static int height;
        public static int ancho;
        public static int alto;
        public static DisplayMetrics display;
        public static float density;
        public static int altoImagen;

        /**
         * Needs Music_Player.context to be set, which the component's constructor does.
         */
        design() {
            display = Music_Player.context.getResources().getDisplayMetrics();
            width = display.widthPixels;
            height = display.heightPixels;
            density = display.density;

            // The width less 8 dp on each side. At 1080 px and density 3, ancho is 1080 - 48 =
            // 1032, altoImagen is 1032 * 25 / 16 = 1612 after truncation, and alto is 1032 + 1612
            // = 2644.
            ancho = width - getPixels(8) * 2;
            alto = ancho + (ancho * 25) / 16;
            altoImagen = (ancho * 25) / 16;
        }
        public int getPixels(int d) {
            // Truncates toward zero: 45 dp at density 2.625 is 118.125, giving 118 px.
            return (int) (d * density);
        }
    }
}
