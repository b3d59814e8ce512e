/*
 * Plays one video whose path or URL arrives in the "uripath" intent extra, with play/pause, reset
 * and stop buttons and a seek bar, and writes playback events through LogUtil. onCreate looks up
 * the views, registers the listeners and then calls initVideo, which resolves the source through
 * getDataSource and starts playback. Once the video is prepared, the seek bar is sized to the
 * duration and the onEverySecond runnable keeps moving it while the video plays. Pause, resume,
 * stop and completion each log a position with a time stamp. Stop and completion also write the
 * closing root tag, shut LogUtil down and finish the activity.
 */
package ibase.android.BaseE12.Metis;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.renvovia.plugins.fileReader.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    private static final String TAG = "VideoPlayerApp";

    /**
     * Path last loaded by initVideo. If initVideo sees the same path again it only restarts
     * playback instead of reloading the source. The stop button clears it.
     */
    private String current;

    private ImageButton mReset;

    private ImageButton mPlay;

    private ImageButton mStop;

    private VideoView mVideo;

    private LinearLayout mLinearLayout;

    private EditText mPath;

    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread, where the views may be touched.
     */
    private final Handler handler = new Handler();

    Date date = new Date();
    /**
     * Set again at each logged event, so each log entry below carries the time of its own event.
     * The "hh" pattern is a 12-hour clock without an AM/PM marker.
     */
    CharSequence timeStamp = DateFormat.format("hh:mm:ss ", date.getTime());

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoplayer);

        mVideo = findViewById(R.id.videoView);
        mPath = findViewById(R.id.path);
        seekBar = findViewById(R.id.seekBar);
        mPlay = findViewById(R.id.play);
        mReset = findViewById(R.id.reset);
        mStop = findViewById(R.id.stop);
        mLinearLayout = findViewById(R.id.linearLayout1);

        mLinearLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);

        // registering a change listener with seekBar
        seekBar.setOnSeekBarChangeListener(this);

        // If there are no extras, or the key is missing, fileName stays null. The path field is
        // then empty, and initVideo only shows a toast.
        String fileName = null;
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            fileName = null;
        } else {
            fileName = extras.getString("uripath");
        }
        Log.d("VideoPlayerActivity", "file is : " + fileName);
        mPath.setText(fileName);
        // The file name is handed to LogUtil before any writeLog call further down.
        LogUtil.setFileName(fileName);

        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer arg0) {
                // Progress is measured in milliseconds of the video. For example, a 90-second clip
                // gives a maximum of 90000.
                seekBar.setMax(mVideo.getDuration());
                // Starts the update chain. onEverySecond only posts itself again while playing, so
                // after a pause the chain ends and updateSeekBar starts it again on resume.
                seekBar.postDelayed(onEverySecond, 1000);
            }
        });

        // Returning true consumes every touch on the video view, so the activity's own onTouch
        // method never sees these events.
        mVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLinearLayout.setFocusable(true);
                    seekBar.setFocusable(true);
                }
                return true;
            }
        });

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. Its icon shows the action the next tap will perform: the
                // play icon while paused, the pause icon while playing.
                if (mVideo.isPlaying()) {
                    mPlay.setImageResource(R.drawable.playicon);
                    if (mVideo != null) {
                        mVideo.pause();
                        timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
                        LogUtil.writeLog(
                                "<pauseTime>",
                                mVideo.getCurrentPosition() + ","
                                + timeStamp.toString().trim()
                                + "</pauseTime>");
                    }
                } else {
                    if (mVideo != null) {
                        mPlay.setImageResource(R.drawable.pauseicon);
                        mVideo.start();
                        updateSeekBar();
                        timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
                        LogUtil.writeLog(
                                "<resume>",
                                mVideo.getCurrentPosition() + ","
                                + timeStamp.toString().trim()
                                + "</resume>");
                    }
                }
            }
        });

        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideo != null) {
                    // Moves back to the start and zeroes the bar without changing whether the
                    // video plays or is paused.
                    mVideo.seekTo(0);
                    seekBar.setProgress(0);
                }
            }
        });

        mStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideo != null) {
                    // Clearing current means a later initVideo would load the source afresh, not
                    // just restart it.
                    current = null;
                    // Read before stopPlayback releases the player
                    int position = mVideo.getCurrentPosition();
                    mVideo.stopPlayback();
                    timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
                    LogUtil.writeLog("<stop>",
                            position + ","
                            + timeStamp.toString().trim() + "</stop>");
                    LogUtil.writeLog("<end>", position + ","
                            + timeStamp.toString().trim() + "</end>");
                    // The closing root tag must come after the end entry and before shutdown. The
                    // activity then finishes, so no further events are logged.
                    LogUtil.writeLog("</root>", "");
                    LogUtil.shutdown();
                    finish();
                }
            }
        });

        // onCreate already runs on the UI thread, so this runnable runs at once, inside onCreate.
        runOnUiThread(new Runnable() {
            public void run() {
                initVideo();
            }
        });

        /**
         * When the video file ends, finish the activity
         */
        mVideo.setOnCompletionListener(this);

    }

    // schedules the seek bar progress updates
    public void updateSeekBar() {
        // The first refresh comes after 100 ms. After that, onEverySecond posts itself again every
        // 1000 ms while the video plays.
        handler.postDelayed(onEverySecond, 100);
        seekBar.setProgress(mVideo.getCurrentPosition());
    }

    // a Runnable updating the seek bar every second while the video plays
    private final Runnable onEverySecond = new Runnable() {

        public void run() {
            if (mVideo.isPlaying()) {
                seekBar.setProgress(mVideo.getCurrentPosition());
                seekBar.postDelayed(onEverySecond, 1000);
            }
        }
    };

    /**
     * Starts playing the file whose path is shown in the path field.
     */
    private void initVideo() {

        try {
            String path = mPath.getText().toString();
            Log.v(TAG, "path: " + path);
            // getText().toString() does not return null here, so the length test is the check that
            // matters.
            if ((path == null) || (path.length() == 0)) {
                Toast.makeText(VideoPlayerActivity.this,
                        "File URL/path is empty", Toast.LENGTH_LONG).show();

            } else {

                // If the path has not changed, just start the media player
                if (  path.equals(current) && (mVideo != null) ) {
                    mVideo.start();
                    mVideo.requestFocus();
                } else {
                    current = path;
                    mPlay.setImageResource(R.drawable.pauseicon);
                    // The source is replaced only when the path differs from current.
                    mVideo.setVideoPath(getDataSource(path));
                    mVideo.start();
                    seekBar.setProgress(0);
                    // The position read right after start is passed to LogUtil as the start time.
                    LogUtil.setStartTime(mVideo.getCurrentPosition());
                    mVideo.requestFocus();
                }
            }
        } catch (Exception e) {
            // Any failure, including an IOException from the download, stops playback and closes
            // the activity.
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideo != null) {
                mVideo.stopPlayback();
                finish();
            }
        }
    }

    /**
     * Get the playable path for the video; network URLs are downloaded
     * to a temporary file first.
     *
     * @param path The path or URL of the video.
     * @return Local path for the video.
     * @throws IOException
     */
    private String getDataSource(String path) throws IOException {
        if (!URLUtil.isNetworkUrl(path)) {
            return "file://" + path;
        } else {
            URL url = new URL(path);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null) {
                throw new RuntimeException("stream is null");
            }
            // The temporary file gets the suffix "dat" with no dot and is marked for deletion when
            // the virtual machine exits.
            File temp = File.createTempFile("mediaplayertmp", "dat");
            temp.deleteOnExit();
            String tempPath = temp.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(temp);
            // Copies up to 128 bytes per read. The loop ends when read returns -1 at end of
            // stream, and it also ends on a return of 0.
            byte buf[] = new byte[128];
            try {
            do {
                int numread = stream.read(buf);
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
            } while (true);
            } finally {
            try {
                // A failed close is only logged. After a whole copy the downloaded file is
                // complete, so its path is still returned.
                stream.close();
            } catch (IOException ex) {
                Log.e(TAG, "error: " + ex.getMessage(), ex);
            }
            out.close();
            }
            return tempPath;
        }
    }

    /*
     * Defining a SeekBar's listener
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(
     * android.widget.SeekBar, int, boolean)
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // The timed updates call setProgress, which also fires this callback with fromUser false.
        // Seeking only on user drags keeps those updates from seeking back into the video.
        if (fromUser) {
            mVideo.seekTo(progress);
        }
    }

    /**
     * Nothing happens at the start or end of a drag; only the progress callback seeks.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        try {
            // Locks on the activity while the final stop and end entries are written and the log
            // is shut down.
            synchronized (this) {
                // Read before stopPlayback releases the player
                int duration = mVideo.getDuration();
                mVideo.stopPlayback();
                timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
                // At completion the duration serves as the final position, so the stop and end
                // entries show the full length.
                LogUtil.writeLog("<stop>",
                        duration + "," + timeStamp.toString().trim()
                        + "</stop>");
                LogUtil.writeLog("<end>",
                        duration + "," + timeStamp.toString().trim()
                        + "</end>");
                LogUtil.writeLog("</root>", "");
                LogUtil.shutdown();
                finish();
            }
        } catch (Exception e) {
            // After an error the activity still finishes, but the end entries and the closing tag
            // may be missing from the log.
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Returns false so the event is not consumed. In this class no view registers the activity
     * itself as its touch listener.
     */
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }

}
