/*
 * Plays a sensor's camera feed in one of two modes, chosen by flags on the SensoriController
 * singleton. In live mode a background thread repeatedly POSTs a request and draws each returned
 * Base64 image in an ImageView. In recorded mode a clip is downloaded, cut into JPEG frames,
 * encoded into a cached MP4 and played with MediaPlayer on a SurfaceView. onCreate wires views,
 * listeners and main-thread Handlers, onResume picks the mode and calls streamLive or streamVideo,
 * and the spinner's selection listener switches sensor or clip later. Saving goes through a
 * document picker whose result, request 1001 for video and 1002 for a picture, is written in
 * onActivityResult, while live sessions are bounded by a 30 second inactivity prompt and a five
 * minute hard close.
 */
package com.quarara.combiview.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.IYapVideoProvider;
import com.quarara.combiview.R;
import com.quarara.combiview.Utility;
import com.quarara.combiview.YapVideoEncoder;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.customClass.CustomSpinner;
import com.quarara.combiview.model.Sensore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the frame provider for YapVideoEncoder, as the SurfaceHolder callback that attaches and
 * releases the player, as the MediaPlayer listener for preparation, errors and buffering, and as
 * the SeekBar listener for scrubbing. Most state lives in fields shared between the main thread
 * and the download, live-frame and encoder threads.
 */
public class streamActivity extends AppCompatActivity implements IYapVideoProvider, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener {


    RelativeLayout linearTop;

    CustomSpinner spin;
    SensorSpinnerAdapter adapterSpinner = null;
    private ScaleGestureDetector mScaleGestureDetector;
    SurfaceView videoSurface;
    MediaPlayer mediaPlayer = null;
    RelativeLayout videoSurfaceContainer;
    /**
     * realScale is the unclamped product of pinch factors and oldScale its previous value.
     * ScaleListener compares them to count consecutive pinch steps in one direction in countOut
     * and countIn, and sets startScale after more than four.
     */
    float realScale = 1.0f;
    float oldScale = 1.0f;
    boolean startScale = false;
    int countOut = 0;
    int countIn = 0;
    /**
     * JPEG bytes waiting for the user to choose where to save them. DrawImage stores a live
     * frame's decoded bytes here, screenshotMedia stores a freshly compressed copy of the video
     * surface, and onActivityResult for request 1002 writes them out.
     */
    byte[] frameScreen = null;
    /**
     * Index of the frame next() returns. playRec and DownloadAvi reset it to 0 whenever
     * recordingframes is refilled, so an encoder run starts at the first frame.
     */
    int currframe = 0;
    /**
     * firstTouch and time implement double-tap detection in setZoomable: a second ACTION_DOWN
     * within 300 ms of the first toggles the zoom.
     */
    boolean firstTouch = false;
    long time = -1;
    /**
     * While false, the next spinner selection event is swallowed and flips this to true. onResume
     * clears it because onResume starts the stream itself, so the selection event produced by
     * setting the adapter or selection does not start a second load.
     */
    boolean isLoadedSpin = false;
    /**
     * Frames as JPEG bytes, filled either by DrawImage during a live recording or by DownloadAvi
     * when splitting a downloaded clip. Both paths clear the list first, and the encoder reads it
     * through size() and next().
     */
    ArrayList<byte[]> recordingframes = new ArrayList<>();
    /**
     * fileToSave is used both as the suggested title in the save picker and as the cache file
     * name. videoOutputURL is the full path of the MP4 that onActivityResult copies for request
     * 1001.
     */
    String fileToSave = "";
    String videoOutputURL = "";
    Date oraii = null, oraff = null;
    SeekBar seek;
    ArrayList<Sensore> sensorList = new ArrayList<>();
    String titolo = "";
    /**
     * True while a live recording runs, and also briefly while a live screenshot waits for the
     * next frame. DrawImage tells the two cases apart with isScreenShot.
     */
    Boolean liveInrec = false;
    boolean fullscreen = false;
    /**
     * Fallback popup height for the spinner. onCreate replaces it with the popup's own height,
     * read through reflection, and initNavigationItemTitleView restores it when the list has three
     * entries or fewer.
     */
    int defaultHeight = 200;
    RelativeLayout playerLayout, bottomViewLandscape, layout_bottom;
    String parameter = null;
    String linkVideo = "";
    boolean videoispaused = false;
    /**
     * Polls playback every 500 ms to move the seek bar. When the player is missing or stopped, for
     * example at the end of a clip, it stops re-posting itself and switches both play buttons back
     * to the play icon through changePlayState(1).
     */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                setProgress();
                uiHandler.postDelayed(this, 500);
            } else {
                playBtn.setTag(1);
                changePlayState(1);
            }
        }
    };
    AlertDialog allert = null;
    /**
     * Inactivity prompt, posted 30 seconds after live viewing starts. It shows a non-cancelable
     * dialog and posts a finish five seconds later on inactiveTimer. Pressing OK clears every
     * pending task on inactiveTimer, which also drops that five-second finish, and re-arms the
     * prompt for another 30 seconds. The user therefore has five seconds to answer before the
     * screen closes.
     */
    private final Runnable disconnect = new Runnable() {
        @Override
        public void run() {

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(streamActivity.this, R.style.myCustomMaterialAlertDialog);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.videoTimeout) + "?");
            builder.setMessage("(" + getString(R.string.confExecBody) + ")");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (dialog != null) {
                        allert.dismiss();
                        inactiveTimer.removeCallbacksAndMessages(null);
                        inactiveTimer.postDelayed(disconnect, 1000 * 30);
                    }

                }
            });
            allert = builder.show();
            inactiveTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (allert != null) {
                        allert.dismiss();
                    }
                    finish();
                }
            }, 5000);
        }
    };
    Handler uiHandler, liveHandler, disconnectTimer, inactiveTimer;
    /**
     * Hard session limit, posted on disconnectTimer for five minutes (300,000 ms). Unlike the
     * prompt, it closes the activity without asking. playRec clears it when a recording starts,
     * and onPause clears it when leaving live mode.
     */
    private final Runnable disconnectSecure = new Runnable() {
        @Override
        public void run() {
            if (allert != null) {
                allert.dismiss();
            }
            finish();
        }
    };
    /**
     * When true, streamVideo looks for and writes the clip in the tempRec subfolder, where live
     * recordings are also encoded, instead of in the sensor folder itself.
     */
    boolean fromRecTab = false;
    boolean isScreenShot = false;
    private ImageView liveImageView;
    private RelativeLayout layoutLive;
    private LinearLayout layout_seek;
    LinearLayout layout_actionsLand;
    /**
     * Kept so releasePlayer can call disconnect on the main thread and cut short a download that
     * DownloadAvi is reading on its background thread.
     */
    private HttpURLConnection currConn;
    /* PINCHACCIA */
    private float scale = 1.0f;
    /**
     * scale is shared by the live image and the video container. dx and dy are the current
     * translation, and prevDx and prevDy keep the last one, so a new drag continues from it
     * instead of jumping back to the centre.
     */
    private float lastScaleFactor = 0f;
    private Mode mode = Mode.NONE;
    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    private float prevDy = 0f;
    /* PINCHACCIA END */
    MaterialButton recBtn, recBtnLand, screenBtn, screenBtnLand, listBtn, playBtn, playBtnLand, fullscreenBtn;
    TextView startTimeView, endTimeView;
    ProgressBar progressLoading;

    /**
     * Toggles between no zoom and double size. Any scale above 1, such as 3.5 after a pinch, goes
     * back to 1, and 1 goes to 2. setZoomable applies the new value.
     */
    private void doubleTap() {
        if (scale > 1f) {
            // Resetta lo zoom
            scale = MIN_ZOOM;
        } else {
            // Applica il doppio tap zoom
            scale = DOUBLE_TAP_ZOOM;
        }
    }

    /**
     * NONE leaves the view untouched, DRAG applies a translation while zoomed in, and ZOOM applies
     * the scale. setZoomable only writes the transform in DRAG or ZOOM.
     */
    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * Frame count for the encoder, equal to the current size of recordingframes.
     */
    @Override
    public int size() {
        return recordingframes.size();
    }

    /**
     * Decodes the frame at currframe and advances the index. BitmapFactory returns null for bytes
     * it cannot decode, and an index past the end throws and is caught. In both cases the caller
     * gets null while currframe still moves on by one.
     */
    @Override
    public Object next() {
        try {
            android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(recordingframes.get(currframe), 0, recordingframes.get(currframe).length);
            currframe += 1;
            return bitmap;
        } catch (Exception e) {
        }
        currframe += 1;
        return null;
    }

    /**
     * Encoder progress callback; it only writes the value to the log.
     */
    @Override
    public void progress(float curr) {
        Log.e("progressMp4", "curr:" + String.valueOf(curr));
    }

    /**
     * Zoom bounds: pinching is clamped to between 1 and 4 times, and a double tap toggles between
     * 1 and 2.
     */
    private float MIN_ZOOM = 1.0f;
    private float MAX_ZOOM = 4.0f;
    private float DOUBLE_TAP_ZOOM = 2.0f;

    /**
     * Feeds the title spinner from sensorList in live mode, or from the controller's
     * currentVideoList for recordings, choosing afresh on every call by liveSelected. getItem and
     * getItemId return placeholders, so callers work with positions only.
     */
    public class SensorSpinnerAdapter extends BaseAdapter {

        /**
         * Set by the CustomSpinner open and close events. When true, rows highlight the current
         * sensor or clip and only the first row shows the up arrow. When false, the closed spinner
         * shows one row with the down arrow.
         */
        boolean opened = false;

        public SensorSpinnerAdapter() {

        }

        @Override
        public int getCount() {
            if (SensoriController.getInstance(streamActivity.this).liveSelected) {
                return sensorList.size();
            } else {
                return SensoriController.getInstance(streamActivity.this).currentVideoList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a fresh row on every call instead of reusing view. A recording name containing
         * ".tmp" shows the loading text because that clip is not ready. Other names go through
         * formatVideoTitle, which returns null for names it cannot parse.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater mInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.spinner_item, null);
            TextView textRoom = view.findViewById(R.id.textRoom);
            ImageView arrow = view.findViewById(R.id.arrow);

            if (SensoriController.getInstance(streamActivity.this).liveSelected) {
                textRoom.setText(sensorList.get(position).nome);
            } else {

                if (SensoriController.getInstance(streamActivity.this).currentVideoList.get(position).contains(".tmp")) {
                    textRoom.setText(getString(R.string.loading));
                } else {
                    textRoom.setText(formatVideoTitle(SensoriController.getInstance(streamActivity.this).currentVideoList.get(position)));
                }
            }

            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // dp to px by densityDpi / 160: 420 dpi gives a margin of 52 px and a height of 105 px.
            int margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 20);
            int fieldsHeight = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 40);
            LinearLayout.LayoutParams textRoomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, fieldsHeight);
            textRoom.setLayoutParams(textRoomParams);

            if (opened) {

                if (SensoriController.getInstance(streamActivity.this).liveSelected) {
                    if (position == SensoriController.getInstance(streamActivity.this).selectedIndex)
                        ((LinearLayout) textRoom.getParent()).setBackgroundTintList(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.backgroundOpacity), getResources().getColor(R.color.background)));
                    else {
                        ((LinearLayout) textRoom.getParent()).setBackgroundTintList(null);
                    }
                } else {
                    if (position == SensoriController.getInstance(streamActivity.this).selectedVideo)
                        ((LinearLayout) textRoom.getParent()).setBackgroundTintList(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.backgroundOpacity), getResources().getColor(R.color.background)));
                    else {
                        ((LinearLayout) textRoom.getParent()).setBackgroundTintList(null);
                    }
                }
                if (position == 0) {
                    textRoomParams.setMargins(0, 0, margin, 0);
                    arrow.setImageResource(R.drawable.chevron_up_circle_fill);
                    arrow.setVisibility(View.VISIBLE);
                } else {
                    arrow.setVisibility(View.GONE);
                }

            } else {
                textRoomParams.setMargins(0, 0, margin, 0);
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.chevron_down_circle_fill);
            }


            return view;
        }
    }

    /**
     * Re-registers the spinner's selection listener, sizes its popup and updates the LIVE button;
     * reloadViews calls it after every mode change. In live mode a selection changes the sensor
     * and restarts the frame loop. For recordings it selects a clip and downloads or plays it.
     */
    private void initNavigationItemTitleView() {
        findViewById(R.id.btnLIVE).setVisibility(View.GONE);
        spin.setVisibility(View.VISIBLE);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long idn) {


                Log.e("spin","clicked");

                // Swallows the first event after isLoadedSpin was cleared, so a selection caused
                // by the adapter or by onResume does not load the stream a second time.
                if (isLoadedSpin == false) {
                    isLoadedSpin = true;
                    return;
                }

                if (SensoriController.getInstance(streamActivity.this).liveSelected) {

                    progressLoading.setVisibility(View.VISIBLE);

                    SensoriController.getInstance(streamActivity.this).selectedIndex = position;
                    // Restarting both timers gives the new sensor a fresh 30-second prompt and
                    // five-minute limit. liveHandler is emptied so frames already posted for the
                    // old sensor are not drawn.
                    disconnectTimer.removeCallbacksAndMessages(null);
                    inactiveTimer.removeCallbacksAndMessages(null);
                    disconnectTimer.postDelayed(disconnectSecure, 1000 * 60 * 5);
                    inactiveTimer.postDelayed(disconnect, 1000 * 30);
                    liveHandler.removeCallbacksAndMessages(null);

                    String matricolaSensore = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex).matricola_sensore + "AAA";
                    // Each value is Base64-encoded with Base64.DEFAULT, whose output ends in a
                    // line break, and is placed in the form body with '+' sent as %2B.
                    parameter = "action=getimmagine&session_id=" + Base64.encodeToString(UserController.getInstance(streamActivity.this).sessionID.getBytes(), Base64.DEFAULT) + "&matricola_centrale=" + Base64.encodeToString(matricolaSensore.getBytes(), Base64.DEFAULT) + "&token=" + Base64.encodeToString(UserController.getInstance(streamActivity.this).tokenSensore.getBytes(), Base64.DEFAULT);
                    linkVideo = "https://balancer.video-cloud.example/sensore_cam/AppInterface_standaloneV2.php";
                    streamLive();

                } else {

                    // Entries containing ".tmp" are not ready and are ignored. The spinner keeps
                    // showing the chosen row, but nothing loads.
                    String nomeVideo = SensoriController.getInstance(streamActivity.this).currentVideoList.get(position);

                    if (nomeVideo.contains(".tmp")) return;

                    progressLoading.setVisibility(View.VISIBLE);
                    changePlayState(1);

                    SensoriController.getInstance(streamActivity.this).selectedVideo = position;

                    String matricolaSensore = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex).matricola_sensore + "AAA";
                    // The server is asked for "video_" + name + ".avi", while the converted clip
                    // is cached as name + ".mp4". A clip named X is requested as video_X.avi and
                    // stored as X.mp4.
                    String nomeFileChiamata = "video_" + SensoriController.getInstance(streamActivity.this).currentVideoList.get(position) + ".avi";

                    parameter = "action=getvideodata&matricola_centrale=" + Base64.encodeToString(matricolaSensore.getBytes(), Base64.DEFAULT) + "&token=" + Base64.encodeToString(UserController.getInstance(streamActivity.this).tokenSensore.getBytes(), Base64.DEFAULT) + "&filename=" + Base64.encodeToString(nomeFileChiamata.getBytes(), Base64.DEFAULT);
                    linkVideo = "https://balancer.video-cloud.example/sensore_cam/AppInterface_standaloneV2.php";
                    fileToSave = nomeVideo + ".mp4";
                    streamVideo();
                }

            }
        });
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spin);
            // 230 dp: 480 dpi gives a 690 px popup, 420 dpi 603 px. The taller list is only used for
            // more than three entries; otherwise the height read in onCreate is restored.
            int height = (int) (230 * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            // && binds tighter than ||, so this reads as (live mode and more than three sensors)
            // or (recordings and more than three clips).
            if (SensoriController.getInstance(this).liveSelected && sensorList.size() > 3 || !SensoriController.getInstance(this).liveSelected && SensoriController.getInstance(this).currentVideoList.size() > 3) {
                popupWindow.setHeight(height);
            } else {
                popupWindow.setHeight(defaultHeight);
            }
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }


        // SET BUTTON LIVE
        Sensore sensore = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex);
        boolean stato = sensore.stato;

        // The LIVE button, hidden at the top of this method, reappears only while browsing
        // recordings, for a premium user whose sensor has stato set.
        if (SensoriController.getInstance(streamActivity.this).liveSelected == false) {
            if (UserController.getInstance(this).isPremium && stato) {
                findViewById(R.id.btnLIVE).setVisibility(View.VISIBLE);
            }
        }

        // Redraws the rows so the arrow and highlight match the new mode and selection.
        adapterSpinner.notifyDataSetChanged();
    }

    /**
     * Request 1001 copies the encoded MP4 at videoOutputURL into the document the user created, 1
     * KB at a time. Request 1002 decodes frameScreen and writes it again as JPEG at quality 100. A
     * cancelled picker or a missing Uri leaves both untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        inputStream = new FileInputStream(new File(videoOutputURL));
                        outputStream = getContentResolver().openOutputStream(data.getData());
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                outputStream.close();
                            } catch (IOException e) {

                            }
                        }
                    }
                }
            }
        }
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    if (frameScreen != null) {
                        android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(frameScreen, 0, frameScreen.length);

                        try {
                            FileOutputStream out = (FileOutputStream) getContentResolver().openOutputStream(data.getData());
                            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles live recording and does nothing outside live mode. Starting clears recordingframes
     * so DrawImage collects fresh frames, cancels both session timers so a long recording is not
     * cut off, and swaps the controls for a blinking stop button. Stopping restores the controls
     * and, if frames were collected, encodes them at 3 fps into the sensor's tempRec folder. With
     * no frames it shows an error and closes the activity after two seconds.
     */
    private void playRec() {

        if (SensoriController.getInstance(streamActivity.this).currentInLive == false) return;

        recBtn.setIcon(getResources().getDrawable(R.drawable.fiber_manual_record));
        recBtn.setAlpha(1.0f);

        if (liveInrec == false) {
            liveInrec = true;
            inactiveTimer.removeCallbacksAndMessages(null);
            disconnectTimer.removeCallbacksAndMessages(null);
            recBtn.setText("STOP");
            int iconPadding = (int) (getResources().getDimension(R.dimen.padding));

            layout_actionsLand.setBackgroundTintList(Utility.getPressedListState(this, getResources().getColor(R.color.grigio), -1));
            findViewById(R.id.layout_actions).setBackgroundTintList(Utility.getPressedListState(this, getResources().getColor(R.color.grigio), -1));
            recBtn.setIcon(getResources().getDrawable(R.drawable.square_fill));
            recBtn.setIconPadding(iconPadding);
            recBtnLand.setIcon(getResources().getDrawable(R.drawable.square_fill));
            screenBtn.setVisibility(View.GONE);
            listBtn.setVisibility(View.GONE);
            screenBtnLand.setVisibility(View.GONE);
            findViewById(R.id.innerviewLand).setVisibility(View.GONE);

            recordingframes.clear();
            currframe = 0;
            int fieldsHeight = (int) (getResources().getDimension(R.dimen.fieldsHeight));
            LinearLayout.LayoutParams recBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, fieldsHeight);
            recBtn.setLayoutParams(recBtnParams);

            Animation anim = new AlphaAnimation(1.0f, 0.0f); //to change visibility from visible to invisible
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE); //repeating indefinitely
            anim.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.
            recBtn.startAnimation(anim);
            // The record buttons stop taking clicks while recording. The stop tap is handled by
            // the enabled layout_actions or layout_actionsLand listener, which disables itself and
            // calls playRec again.
            recBtn.setClickable(false);
            recBtnLand.startAnimation(anim);
            recBtnLand.setClickable(false);

        } else {

            liveInrec = false;
            recBtn.setClickable(true);
            recBtnLand.setClickable(true);
            screenBtnLand.setVisibility(View.VISIBLE);
            screenBtn.setVisibility(View.VISIBLE);
            listBtn.setVisibility(View.VISIBLE);
            recBtn.setText("");
            recBtn.clearAnimation();
            recBtnLand.setText("");
            recBtnLand.clearAnimation();
            findViewById(R.id.innerviewLand).setVisibility(View.VISIBLE);
            layout_actionsLand.setBackgroundTintList(Utility.getPressedListState(this, getResources().getColor(R.color.background), -1));
            findViewById(R.id.layout_actions).setBackgroundTintList(Utility.getPressedListState(this, getResources().getColor(R.color.background), -1));
            int buttonSize = (int) (getResources().getDimension(R.dimen.buttonSize));
            LinearLayout.LayoutParams recBtnParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            recBtnParams.setMargins(buttonSize, 0, buttonSize, 0);
            recBtn.setLayoutParams(recBtnParams);
            recBtn.setIconPadding(0);

            if (recordingframes.size() > 0) {

                progressLoading.setVisibility(View.VISIBLE);

                File tmp = new File(SensoriController.getInstance(streamActivity.this).currentFoldermatrURL + "/tempRec");
                if (tmp.exists() == false) {
                    tmp.mkdir();
                }

                // The name takes the form "<sensor name> live dd_MM_yyyy_HH_mm_ss.mp4".
                // formatVideoTitle recognises it by the " live" part and parses the date in that
                // order.
                String parsedData = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());

                fileToSave = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex).nome;
                fileToSave += " live " + parsedData + ".mp4";

                createRecordingWriterVideo(3, tmp.getAbsolutePath());

            } else {
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }


        }
    }

    private YapVideoEncoder encoder;

    /**
     * Stores the output path, then on a new thread builds the encoder over this activity's frames
     * at the given frame rate and starts it. Only after start() returns does that thread open the
     * save picker for request 1001, which copies the file from videoOutputURL.
     */
    private void createRecordingWriterVideo(int fps, String folder) {
        videoOutputURL = folder + "/" + fileToSave;
        new Thread(new Runnable() {
            @Override
            public void run() {
                encoder = new YapVideoEncoder(streamActivity.this, new File(videoOutputURL));
                encoder.mFrameRate = fps;
                encoder.start();
                Log.e("toSave", "FILE DA SALVAREEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE " + videoOutputURL);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_TITLE, fileToSave);
                startActivityForResult(intent, 1001);
            }
        }).start();

    }

    /**
     * Copies the video surface's current pixels into a bitmap the size of the surface. PixelCopy
     * needs API 24, so the screenshot buttons are hidden and this call is skipped below
     * Build.VERSION_CODES.N. The result arrives on the temporary thread, which quits after
     * handling it. On success the image is compressed to JPEG in frameScreen and the save picker
     * opens for request 1002.
     */
    private void screenshotMedia() {

        final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(videoSurface.getWidth(), videoSurface.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Create a handler thread to offload the processing of the
        // image.
        HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        PixelCopy.request(videoSurface, bitmap, (copyResult) -> {
            if (copyResult == PixelCopy.SUCCESS) {

                isScreenShot = false;
                fileToSave = "frame " + titolo;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, bos);
                frameScreen = bos.toByteArray();
                bitmap.recycle();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TITLE, fileToSave);
                startActivityForResult(intent, 1002);
            } else {
                Toast.makeText(this, "Failed to copyPixels: " + copyResult, Toast.LENGTH_LONG).show();
            }
            handlerThread.quitSafely();
        }, new Handler(handlerThread.getLooper()));

    }

    /**
     * Looks up views, hides the screenshot buttons below API 24, records the spinner popup's
     * default height and registers all listeners. The four Handlers are created here on the main
     * thread, so work posted to them from the download, live and encoder threads runs on the UI
     * thread. Loading starts in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        Log.e("tohome", "streams");

        linearTop = findViewById(R.id.linearTop);
        titolo = getString(R.string.eventi);
        spin = findViewById(R.id.spinner);
        playerLayout = findViewById(R.id.player);
        layoutLive = findViewById(R.id.layoutLive);
        layout_seek = findViewById(R.id.layout_seek);

        videoSurface = findViewById(R.id.videoSurface);
        videoSurfaceContainer = findViewById(R.id.videoSurfaceContainer);
        startTimeView = findViewById(R.id.oraIplayer);
        endTimeView = findViewById(R.id.oraFplayer);
        recBtn = findViewById(R.id.recBtn);
        screenBtn = findViewById(R.id.screenBtn);
        listBtn = findViewById(R.id.listBtn);
        progressLoading = findViewById(R.id.progressLoading);


        playBtn = findViewById(R.id.playBtn);
        liveImageView = findViewById(R.id.imv);
        fullscreenBtn = findViewById(R.id.fullscreenBtn);
        layout_bottom = findViewById(R.id.layout_bottom);
        bottomViewLandscape = findViewById(R.id.bottomViewLandscape);
        layout_actionsLand = findViewById(R.id.layout_actionsLand);
        screenBtnLand = findViewById(R.id.screenBtnLand);
        recBtnLand = findViewById(R.id.recBtnLand);
        playBtnLand = findViewById(R.id.playBtnLand);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            screenBtn.setVisibility(View.GONE);
            screenBtnLand.setVisibility(View.GONE);
        } else {
            screenBtn.setVisibility(View.VISIBLE);
            screenBtnLand.setVisibility(View.VISIBLE);
        }


        // Unlike in initNavigationItemTitleView, a missing mPopup field or blocked access here
        // ends in a RuntimeException instead of being ignored.
        Field popup;
        try {
            popup = Spinner.class.getDeclaredField("mPopup");
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }

        popup.setAccessible(true);
        try {
            android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) popup.get(spin);
            defaultHeight = popupWindow.getHeight();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // The fullscreen flag, not the orientation itself, decides which layout
        // onConfigurationChanged builds. Entering fullscreen also hides the status bar and forces
        // landscape; leaving it forces portrait.
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreen == false) {
                    fullscreen = true;
                    fullscreenBtn.setIcon(getResources().getDrawable(R.drawable.arrow_down_right_arrow_up_left));
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    fullscreen = false;
                    fullscreenBtn.setIcon(getResources().getDrawable(R.drawable.arrow_up_left_arrow_down_right));
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });


        mScaleGestureDetector = new ScaleGestureDetector(streamActivity.this, new ScaleListener());

        sensorList = SensoriController.getInstance(this).listaSensori;

        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        seek = findViewById(R.id.seekBar1);
        seek.setOnSeekBarChangeListener(this);
        // Every touch on the camera container goes to setZoomable. Returning true keeps the rest
        // of the gesture coming to this listener.
        findViewById(R.id.containercam).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                setZoomable(m);
                return true;
            }
        });

        findViewById(R.id.btnLIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLive();
            }
        });

        // Disabled until recBtn or recBtnLand starts a recording. After that, a click disables it
        // again and calls playRec to stop.
        findViewById(R.id.layout_actions).setEnabled(false);
        findViewById(R.id.layout_actions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_actions).setEnabled(false);
                playRec();
            }
        });

        layout_actionsLand.setEnabled(false);
        layout_actionsLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_actionsLand.setEnabled(false);
                playRec();
            }
        });

        // The tag holds the action a tap performs: 0 plays and 1 pauses, and changePlayState flips
        // it. A button with no tag yet is treated as 0, so the first tap plays.
        playBtnLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                int tag = 0;
                if (v.getTag() != null) {
                    tag = (int) v.getTag();
                }

                changePlayState(tag);
            }
        });

        // In live mode this starts a recording. For recordings it offers to save the cached MP4 of
        // the selected clip through request 1001, which copies from videoOutputURL as set by
        // streamVideo.
        recBtnLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SensoriController.getInstance(streamActivity.this).currentInLive) {
                    findViewById(R.id.layout_actions).setEnabled(true);
                    layout_actionsLand.setEnabled(true);
                    playRec();
                } else {

                    int pos = SensoriController.getInstance(streamActivity.this).selectedVideo;
                    String nomeVideo = SensoriController.getInstance(streamActivity.this).currentVideoList.get(pos);
                    fileToSave = nomeVideo + ".mp4";
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_TITLE, fileToSave);
                    startActivityForResult(intent, 1001);
                }

            }
        });

        screenBtnLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As screenBtn: a live frame in live mode, the clip's picture otherwise.
                if (SensoriController.getInstance(streamActivity.this).currentInLive) liveInrec = true;
                isScreenShot = true;
                if (!SensoriController.getInstance(streamActivity.this).currentInLive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) screenshotMedia();
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                Log.e("play","clicked");
                int tag = 0;
                if (v.getTag() != null) {
                    tag = (int) v.getTag();
                }

                changePlayState(tag);

            }
        });

        recBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SensoriController.getInstance(streamActivity.this).currentInLive) {
                    findViewById(R.id.layout_actions).setEnabled(true);
                    layout_actionsLand.setEnabled(true);
                    playRec();
                } else {

                    int pos = SensoriController.getInstance(streamActivity.this).selectedVideo;
                    String nomeVideo = SensoriController.getInstance(streamActivity.this).currentVideoList.get(pos);
                    fileToSave = nomeVideo + ".mp4";
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_TITLE, fileToSave);
                    startActivityForResult(intent, 1001);
                }

            }
        });


        // In live mode the flags make DrawImage save the next frame that arrives instead of
        // recording it. For recordings the surface is copied directly when the platform supports
        // PixelCopy.
        screenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (SensoriController.getInstance(streamActivity.this).currentInLive) {
                    liveInrec = true;
                    isScreenShot = true;
                } else {

                    isScreenShot = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        screenshotMedia();
                    }
                }
            }
        });

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing list screen forward and closes the activities
        // above it, this one included.
        listBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(streamActivity.this, videoListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Keeps adapterSpinner.opened in step with the dropdown so getView draws the right arrow
        // and highlight.
        spin.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                adapterSpinner.opened = true;
                adapterSpinner.notifyDataSetChanged();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                adapterSpinner.opened = false;
                adapterSpinner.notifyDataSetChanged();
            }
        });


        liveHandler = new Handler();
        uiHandler = new Handler();
        disconnectTimer = new Handler();
        inactiveTimer = new Handler();
        adapterSpinner = new SensorSpinnerAdapter();
        spin.setAdapter(adapterSpinner);
    }

    /**
     * Stores the new intent so that onResume, which reads the action and extras, sees a
     * notification tap that reuses this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Switches from recordings back to live for the currently selected sensor. reloadViews runs
     * immediately because a click already runs on the UI thread; then the timers restart and
     * liveHandler is cleared. Setting the adapter again and marking isLoadedSpin true lets the
     * selection that follows through the live branch of the spinner listener, which calls
     * streamLive.
     */
    public void returnLive() {
        SensoriController.getInstance(this).liveSelected = true;
        SensoriController.getInstance(this).currentInLive = true;
        reloadViews();
        findViewById(R.id.btnLIVE).setVisibility(View.GONE);
        disconnectTimer.removeCallbacksAndMessages(null);
        inactiveTimer.removeCallbacksAndMessages(null);
        disconnectTimer.postDelayed(disconnectSecure, 1000 * 60 * 5);
        inactiveTimer.postDelayed(disconnect, 1000 * 30);
        liveHandler.removeCallbacksAndMessages(null);
        spin.setAdapter(adapterSpinner);
        isLoadedSpin = true;
        spin.setSelection(SensoriController.getInstance(this).selectedIndex);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // The layout follows the fullscreen flag, not the reported orientation. Sizes are dp scaled
        // by densityDpi / 160: 480 dpi gives 90 px margins around the button.
        if (fullscreen == false) {

            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 30);
            linearTop.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams fullscreenBtnParams = (RelativeLayout.LayoutParams) fullscreenBtn.getLayoutParams();
            fullscreenBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullscreenBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fullscreenBtnParams.setMargins(margin, margin, margin, margin);
            layout_seek.setBackgroundColor(getResources().getColor(R.color.background));
            fullscreenBtn.setLayoutParams(fullscreenBtnParams);
            layout_seek.setPadding(0, 0, 0, 0);
            findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
            layout_actionsLand.setVisibility(View.GONE);
            layout_bottom.setVisibility(View.VISIBLE);
            bottomViewLandscape.setVisibility(View.GONE);
            margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 100);
            RelativeLayout.LayoutParams layoutLiveParams = (RelativeLayout.LayoutParams) layoutLive.getLayoutParams();
            layoutLiveParams.setMargins(0, 0, 0, margin);
            layoutLive.setLayoutParams(layoutLiveParams);
            // 180 dp bottom margin in portrait: 480 dpi gives 540 px, and 420 dpi gives 472 px.
            margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 180);
            LinearLayout.LayoutParams videoSurRelParams = (LinearLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            videoSurRelParams.setMargins(0, 0, 0, margin);
            videoSurfaceContainer.setLayoutParams(videoSurRelParams);
        } else {
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 30);
            linearTop.setVisibility(View.GONE);
            RelativeLayout.LayoutParams fullscreenBtnParams = (RelativeLayout.LayoutParams) fullscreenBtn.getLayoutParams();
            fullscreenBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fullscreenBtnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullscreenBtnParams.setMargins(margin, margin, margin, margin);
            layout_seek.setBackgroundColor(getResources().getColor(R.color.trasparent));
            fullscreenBtn.setLayoutParams(fullscreenBtnParams);
            // In fullscreen the seek bar gets 140 dp of right padding and the live layout a 120 dp
            // right margin, which is 420 px and 360 px at 480 dpi, leaving room for the landscape
            // action bar.
            margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 140);
            layout_seek.setPadding(0, 0, margin, 0);
            findViewById(R.id.layout_actions).setVisibility(View.GONE);
            layout_actionsLand.setVisibility(View.VISIBLE);
            bottomViewLandscape.setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.GONE);
            margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 120);
            RelativeLayout.LayoutParams layoutLiveParams = (RelativeLayout.LayoutParams) layoutLive.getLayoutParams();
            layoutLiveParams.setMargins(0, 0, margin, 0);
            layoutLive.setLayoutParams(layoutLiveParams);

            margin = (int) (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 70);
            LinearLayout.LayoutParams videoSurRelParams = (LinearLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            videoSurRelParams.setMargins(0, 0, margin, 0);
            videoSurfaceContainer.setLayoutParams(videoSurRelParams);

        }

        // Waits 200 ms so the views report sizes from the new layout. Landscape fits a 16:9 box to
        // the height, so 720 px gives 1280 px wide; portrait fits a 4:3 box to the width, so 1080
        // px gives 810 px high. The live image is used if its layout is visible, otherwise the
        // video surface and its FrameLayout parent.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (layoutLive != null && layoutLive.getVisibility() == View.VISIBLE) {

                    int width = findViewById(R.id.layoutLive).getWidth();
                    int height = findViewById(R.id.layoutLive).getHeight();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveImageView.getLayoutParams();

                    if (width > height) {
                        params.height = height;
                        params.width = (int) (height * 1.7777778f);
                    } else {
                        params.width = width;
                        params.height = (int) (width * 0.75f);
                    }

                    liveImageView.setLayoutParams(params);

                } else if (videoSurfaceContainer != null && videoSurfaceContainer.getVisibility() == View.VISIBLE) {

                    int width = videoSurfaceContainer.getWidth();
                    int height = videoSurfaceContainer.getHeight();

                    FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(0, 0);
                    RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(0, 0);

                    if (width > height) {

                        paramsFrame.height = height;
                        paramsRel.height = height;
                        paramsFrame.width = (int) (height * 1.7777778f);
                        paramsRel.width = paramsFrame.width;
                        paramsRel.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    } else {
                        paramsFrame.width = width;
                        paramsRel.width = width;
                        paramsFrame.height = (int) (width * 0.75f);
                        paramsRel.height = paramsFrame.height;
                        paramsRel.addRule(RelativeLayout.CENTER_VERTICAL);

                    }

                    ((FrameLayout) videoSurface.getParent()).setLayoutParams(paramsRel);
                    videoSurface.setLayoutParams(paramsFrame);
                }

            }
        }, 200);

    }

    /**
     * Handles a notification that opened this screen with action "live". It cancels that
     * notification, selects the sensor by its sn extra, switches to live for premium users, and
     * strips the action and extras so the next resume does not repeat this. It then makes sure the
     * sensor's folder exists, refreshes the controls and starts either the live loop or the
     * selected clip.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isLoadedSpin = false;
        String type = getIntent().getAction();
        String matricola = getIntent().getStringExtra("sn");
        int notId = getIntent().getIntExtra("not_id", -1);

        if (notId > 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notId);
        }

        if (type != null && type.equals("live")) {
            Log.e("tohome", "tapped Row");
            int ind = SensoriController.getInstance(streamActivity.this).getIndexFromMatricola(matricola);
            SensoriController.getInstance(streamActivity.this).selectedIndex = ind;
            if (UserController.getInstance(this).isPremium) {
                SensoriController.getInstance(streamActivity.this).currentInLive = true;
                SensoriController.getInstance(streamActivity.this).liveSelected = true;
            }
            getIntent().setAction("");
            getIntent().removeExtra("type");
            getIntent().removeExtra("sn");
            getIntent().removeExtra("isLive");
            getIntent().removeExtra("not_id");

        }

        // The per-sensor folder is named after matricola_sensore plus "AAA" and sits in the app's
        // external files directory. streamVideo and playRec find it through currentFoldermatrURL.
        String matricolaSensore = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex).matricola_sensore + "AAA";
        String path = getExternalFilesDir(null).getAbsolutePath();
        SensoriController.getInstance(streamActivity.this).currentFoldermatrURL = path + "/" + matricolaSensore;

        File cartellaSensore = new File(SensoriController.getInstance(streamActivity.this).currentFoldermatrURL);
        if (cartellaSensore.exists() == false) {
            cartellaSensore.mkdir();
        }


        // parameter and link come from the intent, but the live branch below replaces both, so the
        // intent values are used only for recordings.
        fromRecTab = getIntent().getBooleanExtra("fromRecTab", false);
        parameter = getIntent().getStringExtra("parameter");

        linkVideo = getIntent().getStringExtra("link");

        if (linkVideo == null) {
            linkVideo = "";
        } else {
            // A link extra resets the spinner to its first row.
            spin.setSelected(false);
            spin.setSelection(0, true);
        }

        reloadViews();

        // Each resume in live mode starts both timers afresh: the prompt after 30 seconds and the
        // close after five minutes.
        if (SensoriController.getInstance(streamActivity.this).liveSelected) {

            String matricolaSensorei = SensoriController.getInstance(this).listaSensori.get(SensoriController.getInstance(this).selectedIndex).matricola_sensore + "AAA";
            parameter = "action=getimmagine&session_id=" + Base64.encodeToString(UserController.getInstance(this).sessionID.getBytes(), Base64.DEFAULT) + "&matricola_centrale=" + Base64.encodeToString(matricolaSensorei.getBytes(), Base64.DEFAULT) + "&token=" + Base64.encodeToString(UserController.getInstance(this).tokenSensore.getBytes(), Base64.DEFAULT);
            linkVideo = "https://balancer.video-cloud.example/sensore_cam/AppInterface_standaloneV2.php";
            disconnectTimer = new Handler();
            inactiveTimer = new Handler();
            disconnectTimer.postDelayed(disconnectSecure, 1000 * 60 * 5);
            inactiveTimer.postDelayed(disconnect, 1000 * 30);
            SensoriController.getInstance(streamActivity.this).currentInLive = true;
            spin.setSelection(SensoriController.getInstance(streamActivity.this).selectedIndex);
            streamLive();
        } else {

            int pos = SensoriController.getInstance(streamActivity.this).selectedVideo;
            fileToSave = SensoriController.getInstance(streamActivity.this).currentVideoList.get(pos);
            fileToSave += ".mp4";
            spin.setSelection(pos);
            streamVideo();
        }


    }

    /**
     * Posts a refresh to the UI thread that sets the title from the sensor or clip, pauses the
     * player and swaps the controls for the mode. Live mode hides play and seek and shows a red
     * record icon. Recordings show a share icon at half opacity until startplaymp4 raises it. The
     * refresh ends by rebuilding the spinner through initNavigationItemTitleView.
     */
    private void reloadViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressLoading.setVisibility(View.VISIBLE);

                int ind = -1;

                if (SensoriController.getInstance(streamActivity.this).liveSelected) {
                    ind = SensoriController.getInstance(streamActivity.this).selectedIndex;
                    titolo = sensorList.get(ind).nome;
                } else {
                    ind = SensoriController.getInstance(streamActivity.this).selectedVideo;
                    titolo = formatVideoTitle(SensoriController.getInstance(streamActivity.this).currentVideoList.get(ind));
                }

                changePlayState(1);
                videoispaused = true;
                if (SensoriController.getInstance(streamActivity.this).liveSelected) {
                    playBtnLand.setVisibility(View.GONE);
                    playBtn.setVisibility(View.GONE);
                    layout_seek.setVisibility(View.GONE);
                    recBtnLand.setIcon(getDrawable(R.drawable.fiber_manual_record));
                    recBtnLand.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.red), getResources().getColor(R.color.red)));
                    recBtnLand.setAlpha(1.0f);
                    recBtn.setIcon(getDrawable(R.drawable.fiber_manual_record));
                    recBtn.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.red), getResources().getColor(R.color.red)));
                    recBtn.setAlpha(1.0f);
                } else {
                    playBtnLand.setVisibility(View.VISIBLE);
                    playBtn.setVisibility(View.VISIBLE);
                    layout_seek.setVisibility(View.VISIBLE);
                    recBtnLand.setIcon(getDrawable(R.drawable.share));
                    recBtnLand.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.background), getResources().getColor(R.color.background)));
                    recBtnLand.setAlpha(0.5f);
                    recBtn.setIcon(getDrawable(R.drawable.share));
                    recBtn.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.background), getResources().getColor(R.color.background)));
                    recBtn.setAlpha(0.5f);
                }

                initNavigationItemTitleView();
            }
        });
    }

    /**
     * A tag of 0 plays: both buttons get the pause icon, the tag becomes 1, playback starts and
     * progress polling resumes in 500 ms. Any other tag pauses: the buttons get the play icon, the
     * tag becomes 0, and every pending task on uiHandler is dropped. With no player nothing
     * changes, not even the icons.
     */
    private void changePlayState(int tag) {

        if (mediaPlayer == null) return;

        if (tag == 0) {
            //play
            playBtn.setBackgroundColor(getResources().getColor(R.color.secondary));
            playBtn.setBackgroundTintList(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.secondary), -1));
            playBtn.setIcon(getDrawable(R.drawable.pause_fill));
            playBtn.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.background), -1));
            playBtn.setTag(1);
            playBtnLand.setBackgroundColor(getResources().getColor(R.color.secondary));
            playBtnLand.setBackgroundTintList(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.secondary), -1));
            playBtnLand.setIcon(getDrawable(R.drawable.pause_fill));
            playBtnLand.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.background), -1));
            playBtnLand.setTag(1);
            mediaPlayer.start();
            uiHandler.postDelayed(playRunnable, 500);
            videoispaused = false;
        } else {
            playBtn.setBackgroundColor(Color.BLACK);
            playBtn.setBackgroundTintList(Utility.getPressedListState(streamActivity.this, Color.parseColor("#000000"), -1));
            playBtn.setIcon(getDrawable(R.drawable.play_fill));
            playBtn.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.white), -1));
            playBtn.setTag(0);
            playBtnLand.setBackgroundColor(Color.BLACK);
            playBtnLand.setBackgroundTintList(Utility.getPressedListState(streamActivity.this, Color.parseColor("#000000"), -1));
            playBtnLand.setIcon(getDrawable(R.drawable.play_fill));
            playBtnLand.setIconTint(Utility.getPressedListState(streamActivity.this, getResources().getColor(R.color.white), -1));
            playBtnLand.setTag(0);
            mediaPlayer.pause();
            // Clears every pending task on uiHandler, including the progress poll.
            uiHandler.removeCallbacksAndMessages(null);
            videoispaused = true;
        }

    }

    /**
     * Returning false reports the error as unhandled, so MediaPlayer would go on to call a
     * completion listener; none is registered here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Updates the {@link SeekBar} with the current progress of the video and updates the view of the
     * current timer.
     *
     * @return int (The current progress of the track).
     */
    private int setProgress() {

        if (mediaPlayer == null) {
            return 0;
        }
        // oraii is set only by onPrepared for a clip of at least one second, so before that
        // nothing is updated.
        if (oraii == null) return 0;
        int position = mediaPlayer.getCurrentPosition();
        if (seek != null) {
            // position / 1000 is integer division, and the bar runs one ahead. 2,500 ms gives
            // progress 3, which also sets the shown time to 00:03.
            int progressValue = (int) Math.floor(position / 1000) + 1;
            seek.setProgress(progressValue);
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
            startTimeView.setText(sdf.format(new Date(oraii.getTime() + (progressValue * 1000))));
        }
        return position;
    }

    /**
     * In live mode this ends the frame loop by clearing currentInLive and waits for the thread on
     * the main thread. A request already in flight keeps this waiting until it finishes or times
     * out. The timers and queued frames are then dropped. For recordings, the player and any
     * download are released.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (SensoriController.getInstance(this).liveSelected) {
            if (SensoriController.getInstance(streamActivity.this).currentInLive) {
                progressLoading.setVisibility(View.GONE);
                SensoriController.getInstance(this).currentInLive = false;
                if (thLive != null) {
                    try {
                        thLive.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                inactiveTimer.removeCallbacksAndMessages(null);
                disconnectTimer.removeCallbacksAndMessages(null);
                liveHandler.removeCallbacksAndMessages(null);
            }
        } else {
            releasePlayer();
        }
    }

    /**
     * Turns a clip name into "HH:mm:ss day month year", with the month from Utility.parseMounth. A
     * name containing " live", as written by playRec, is parsed after that marker in
     * day_month_year order; other names are parsed in year_month_day order. Text after the date,
     * such as an extension, is ignored by parse, and a name that does not parse yields null.
     */
    private String formatVideoTitle(String titleFormat) {

        SimpleDateFormat sdfi = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String[] pezzi = titleFormat.split(" live");

        if (pezzi.length > 1) {
            titleFormat = pezzi[1];
            sdfi = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        }


        try {
            Date tit = sdfi.parse(titleFormat);
            SimpleDateFormat sdff = new SimpleDateFormat("dd-MM-yyyy@HH:mm:ss");
            String newData = sdff.format(tit);
            String data = newData.split("@")[0];
            String ora = newData.split("@")[1];
            String[] pezz = data.split("-");
            String mese = Utility.parseMounth(pezz[1]);
            data = pezz[0] + " " + mese + " " + pezz[2];
            return ora + " " + data;
        } catch (ParseException e) {

        }
        return null;
    }

    /**
     * Replaces any current player with a new one pointed at the file. The player is not prepared
     * here: making videoSurface visible lets surfaceCreated attach the surface, prepare and start
     * playback once the surface exists.
     */
    public void startplaymp4(String urlVideoMp4) {

        if (mediaPlayer != null) {
            releasePlayer();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        try {
            mediaPlayer.setDataSource(urlVideoMp4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLoading.setVisibility(View.GONE);
                videoSurface.setVisibility(View.VISIBLE);
                recBtn.setAlpha(1.0f);
                recBtnLand.setAlpha(1.0f);
            }
        });
    }

    /**
     * Nothing happens, not even hiding the loading indicator, when less than 50 MB is free.
     * getFreeSpace()/(1024*1024) is integer division, so 52,428,799 bytes count as 49 MB. A clip
     * already cached under fileToSave plays at once. Otherwise it is downloaded and encoded off
     * the main thread, and the result is handled on the main thread through uiHandler.
     */
    public void streamVideo() {

        // Download and playback use the sensor folder, or its tempRec subfolder for clips opened
        // from the recordings tab.
        String dataFolderMath = SensoriController.getInstance(streamActivity.this).currentFoldermatrURL;
        if (fromRecTab) dataFolderMath += "/tempRec";
        float megaAvailable = new File(dataFolderMath).getFreeSpace() / (1024 * 1024);
        if (megaAvailable < 50L) return;
        String nomeFile = dataFolderMath + "/" + fileToSave;

        // Zoom and pan start from scratch for each clip.
        scale = 1.0f;
        dx = 0f;
        dy = 0f;
        prevDx = 0f;
        prevDy = 0f;
        mode = Mode.NONE;

        videoSurface.setScaleX(scale);
        videoSurface.setScaleY(scale);
        videoSurface.setTranslationX(dx);
        videoSurface.setTranslationY(dy);
        seek.setProgress(0);
        seek.setSecondaryProgress(0);

        playerLayout.setVisibility(View.VISIBLE);
        layoutLive.setVisibility(View.GONE);

        videoOutputURL = nomeFile;
        // A cached MP4 plays straight away without contacting the server.
        if (new File(nomeFile).exists()) {
            startplaymp4(nomeFile);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (new File(SensoriController.getInstance(streamActivity.this).currentFoldermatrURL).exists() == false) {
                        new File(SensoriController.getInstance(streamActivity.this).currentFoldermatrURL).mkdir();
                    }
                    // Runs on this background thread and covers the whole download plus the
                    // splitting. releasePlayer can cut it short from the main thread, which makes
                    // it return false and show the error toast below.
                    if (DownloadAvi(linkVideo, nomeFile, parameter)) {

                        // uiHandler was created on the main thread in onCreate, so posting to it
                        // moves the result back to the UI.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startplaymp4(nomeFile);
                            }
                        });

                    } else {

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                releasePlayer();
                                progressLoading.setVisibility(View.GONE);
                                inactiveTimer.removeCallbacksAndMessages(null);
                                disconnectTimer.removeCallbacksAndMessages(null);
                                videoSurface.setVisibility(View.GONE);
                                Toast.makeText(streamActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();

        }
    }

    private Thread thLive;

    /**
     * Shows the live ImageView instead of the player, resets zoom and pan, and blanks the previous
     * image before frames from the new sensor arrive.
     */
    public void streamLive() {

        scale = 1.0f;
        dx = 0f;
        dy = 0f;
        prevDx = 0f;
        prevDy = 0f;
        mode = Mode.NONE;

        liveImageView.setScaleX(scale);
        liveImageView.setScaleY(scale);
        liveImageView.setTranslationX(dx);
        liveImageView.setTranslationY(dy);
        playerLayout.setVisibility(View.GONE);
        layoutLive.setVisibility(View.VISIBLE);
        liveImageView.setVisibility(View.VISIBLE);
        liveImageView.setImageResource(0);
        findViewById(R.id.recBtn).clearAnimation();
        // Posted to run after the current UI work. It then fits a 16:9 box to the height in
        // landscape, or a 4:3 box to the width in portrait.
        liveHandler.post(new Runnable() {
            @Override
            public void run() {

                if (layoutLive != null) {

                    int width = findViewById(R.id.layoutLive).getWidth();
                    int height = findViewById(R.id.layoutLive).getHeight();

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveImageView.getLayoutParams();

                    if (width > height) {
                        params.height = height;
                        params.width = (int) (height * 1.7777778f);
                    } else {
                        params.width = width;
                        params.height = (int) (width * 0.75f);
                    }

                    liveImageView.setLayoutParams(params);
                }
            }
        });
        // Requests frames one after another on a background thread and hands each to DrawImage on
        // the main thread through liveHandler. A loop already running (another sensor) is ended first,
        // as in onPause.
        if (thLive != null) {
            // Clearing currentInLive makes the old loop leave at its next check. join waits for it
            // on the main thread before the flag is set again for the new loop.
            SensoriController.getInstance(streamActivity.this).currentInLive = false;
            try {
                thLive.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SensoriController.getInstance(streamActivity.this).currentInLive = true;
        }
        thLive = new Thread(new Runnable() {
            @Override
            public void run() {

                // Counts empty responses over the loop's whole life, not in a row. After ten of
                // them the loop stops and a toast reports the failure. The loop also stops when
                // currentInLive is cleared by onPause or by a new streamLive.
                int countErr = 10;
                while (SensoriController.getInstance(streamActivity.this).currentInLive && countErr > 0) {
                    long time = System.currentTimeMillis();
                    String base64img = getImmagine(linkVideo);
                    if (base64img.isEmpty() == false) {
                        liveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The loading indicator is hidden only while still live; DrawImage
                                // runs either way.
                                if (SensoriController.getInstance(streamActivity.this).currentInLive)
                                    progressLoading.setVisibility(View.GONE);
                                DrawImage(base64img);
                            }
                        });
                    } else {
                        countErr -= 1;
                    }
                    try {
                        Log.e("COMBI", "exttt:" + String.valueOf(System.currentTimeMillis() - time));
                        // Requests follow one another with only 10 ms between them, so the frame
                        // rate depends on how long each request takes.
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                if (countErr == 0) {
                    liveHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            inactiveTimer.removeCallbacksAndMessages(null);
                            disconnectTimer.removeCallbacksAndMessages(null);
                            Toast.makeText(streamActivity.this, getString(R.string.crash_dialog_text), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });
        thLive.start();

    }

    /**
     * POSTs the shared parameter field to link with 20-second connect and read timeouts, writing
     * '+' as %2B, and joins the response lines without their line breaks. Any failure yields an
     * empty string, which the live loop counts as an error.
     */
    public String getImmagine(String link) {

        String risposta = "";

        try {

            URLConnection conn = new URL(link).openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setDoOutput(true);
            DataOutputStream mStream = new DataOutputStream(conn.getOutputStream());
            mStream.writeBytes(parameter.replace("+", "%2B"));
            mStream.flush();
            mStream.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            risposta = sb.toString();

        } catch (Exception e) {

        }

        return risposta;

    }

    /**
     * Decodes one live frame and shows it; it runs on the main thread through liveHandler. While
     * liveInrec is set, a pending screenshot takes this frame, ends the screenshot state and opens
     * the save picker for request 1002. Otherwise the frame is appended to recordingframes.
     */
    public synchronized void DrawImage(String base64img) {

        byte[] frameBytes = Base64.decode(base64img, Base64.DEFAULT);

        if (liveInrec) {

            if (isScreenShot) {

                liveInrec = false;
                isScreenShot = false;
                frameScreen = frameBytes;

                String parsedData = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").format(new Date());

                fileToSave = sensorList.get(SensoriController.getInstance(streamActivity.this).selectedIndex).nome;
                fileToSave += " live " + parsedData + ".jpeg";

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TITLE, fileToSave);

                startActivityForResult(intent, 1002);

            } else recordingframes.add(frameBytes);
        }

        android.graphics.Bitmap frameBitmap = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length);
        liveImageView.setImageBitmap(frameBitmap);
    }

    /**
     * Size changes are only logged; layout is handled by surfaceCreated and
     * onConfigurationChanged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.e("surface", "changed");
    }

    /**
     * Runs 200 ms later so videoSurfaceContainer has its laid-out size. Landscape fits a 4:3 box
     * to the height, e.g. 720 px high gives 960 px wide. Portrait fits the width, e.g. 1080 px
     * wide gives 810 px high. The player is prepared before startPlayer starts it. Exceptions from
     * setDisplay or prepare, including a null mediaPlayer, are ignored.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.e("surface", "created");
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (videoSurfaceContainer != null) {
                    int width = videoSurfaceContainer.getWidth();
                    int height = videoSurfaceContainer.getHeight();
                    FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(0, 0);
                    RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(0, 0);
                    if (width > height) {
                        paramsFrame.height = height;
                        paramsRel.height = height;
                        paramsFrame.width = (int) (height * 1.3333334f);
                        paramsRel.width = paramsFrame.width;
                        paramsRel.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    } else {
                        paramsFrame.width = width;
                        paramsRel.width = width;
                        paramsFrame.height = (int) (width * 0.75f);
                        paramsRel.height = paramsFrame.height;
                        paramsRel.addRule(RelativeLayout.CENTER_VERTICAL);
                    }

                    ((FrameLayout) videoSurface.getParent()).setLayoutParams(paramsRel);
                    videoSurface.setLayoutParams(paramsFrame);
                }

                try {

                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.prepare();

                } catch (Exception e) {

                }
                startPlayer();
            }
        }, 200);
    }

    /**
     * The player does not outlive its surface: losing the surface, for example when the view is
     * hidden, releases the player and stops any download.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releasePlayer();
    }

    /**
     * Seeks only while the user drags. The bar's max is the duration in seconds, so for a 65,000
     * ms clip with max 65, a progress of 13 seeks to 13,000 ms. The long cast keeps duration times
     * progress from overflowing int.
     */
    @Override //SEEKBAR
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekClic && mediaPlayer != null) {
            int seekPos = (int) ((long) mediaPlayer.getDuration() * progress / seek.getMax());
            mediaPlayer.seekTo(seekPos);
        }
    }

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so setProgress moving the bar
     * does not seek.
     */
    private boolean seekClic = false;

    @Override //SEEKBAR
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekClic = true;
        // This removes every pending task on uiHandler, not just the progress updates.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Restores the state from before the drag, because onStartTrackingTouch stopped the progress
     * polling. A playing clip plays again, and a paused one stays paused.
     */
    @Override //SEEKBAR
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekClic = false;
        if (videoispaused == false) {
            playBtn.setTag(0);
            changePlayState(0);
        } else {
            playBtn.setTag(1);
            changePlayState(1);
        }
    }

    /**
     * i is the buffered percentage and the bar counts seconds. With durata 65 and 40 percent
     * buffered, the secondary progress becomes 26.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        int secondaryProg = (int) (((durata / 100f) * i));
        if (durata != 0) {
            seek.setSecondaryProgress(secondaryProg);
        }
    }

    /**
     * Clip length in whole seconds; it stays 0 until onPrepared, and also for clips shorter than
     * one second.
     */
    int durata = 0;

    /**
     * Ignores callbacks for a player already released. For a clip of at least one second it sets
     * the bar's range in seconds, builds start and end times for the mm:ss labels and starts
     * playback; a shorter clip gets none of these.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        if (this.mediaPlayer == null) return;

        durata = this.mediaPlayer.getDuration() / 1000;
        Log.e("COMBI", "durata:" + String.valueOf(durata));
        if (durata != 0) {
            seek.setMax(durata);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                oraii = sdf.parse("01/01/2020 00:00:00");
                oraff = sdf.parse("01/01/2020 00:00:" + durata);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf = new SimpleDateFormat("mm:ss");
            startTimeView.setText(sdf.format(oraii));
            endTimeView.setText(sdf.format(oraff));
            startPlayer();
        }
        progressLoading.setVisibility(View.GONE);
    }

    /**
     * Acts only on a player that is not already playing, and makes the seek bar fully opaque.
     * changePlayState(0) then sets the pause icons.
     */
    private void startPlayer() {
        if (mediaPlayer == null) return;
        if (!this.mediaPlayer.isPlaying()) {
            layout_seek.setAlpha(1f);
            uiHandler.postDelayed(playRunnable, 500);
            mediaPlayer.start();
            playBtn.setTag(0);
            changePlayState(0);
        }

    }

    /**
     * Cancellation flag. releasePlayer sets it on the main thread, and DownloadAvi clears it on
     * entry and checks it while reading and splitting.
     */
    public boolean DownloadAviExit = false;

    /**
     * Stops everything tied to a clip: the flag and disconnect end a running download, the encoder
     * is told to stop, and the player is stopped and released and its surface hidden. Each step is
     * skipped when there is nothing to stop.
     */
    private void releasePlayer() {

        Log.e("DownloadAvi", "releasePlayer");
        DownloadAviExit = true;
        if (currConn != null) {
            currConn.disconnect();
        }

        if (encoder != null) {
            encoder.isRunning = false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            videoSurface.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the whole response into memory and rejects it when fewer bytes arrived than
     * Content-Length announced; a length of -1 skips this check. It then cuts the data into frames
     * and starts encoding them into nomeFile. It returns true only when at least one frame was
     * found and no cancellation came in.
     */
    public boolean DownloadAvi(String link, String nomeFile, String params) {

        currframe = 0;
        DownloadAviExit = false;
        Log.e("DownloadAvi", "start");
        recordingframes.clear();
        try {

            URL url = new URL(link);
            currConn = (HttpURLConnection) url.openConnection();
            currConn.setDoOutput(true);
            DataOutputStream osw = new DataOutputStream(currConn.getOutputStream());
            osw.writeBytes(params.replace("+", "%2B"));
            osw.flush();
            osw.close();
            int len = currConn.getContentLength();
            DataInputStream streamw = new DataInputStream(currConn.getInputStream());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = streamw.read(buffer)) != -1) {
                received.write(buffer, 0, read);
                if (DownloadAviExit) break;
            }
            streamw.close();
            byte[] mData = received.toByteArray();
            if (len >= 0 && mData.length < len) return false;
            Log.e("DownloadAvi", "end down");
            byte[] divider = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, (byte) 0x00, (byte) 0x10, 0x41, 0x56, 0x49, 0x31};
            byte[] divider2 = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, (byte) 0x00, (byte) 0x10, 0x4A, 0x46, 0x49, 0x46};

            // The response is split at every occurrence of divider, and the piece before the first
            // one is dropped. Each later piece gets divider2 put in front, which has the same
            // 10-byte length as the removed divider. Three occurrences give four pieces and three
            // frames.
            List<byte[]> parts = split(divider, mData);
            for (int i = 1; i < parts.size(); i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(divider2);
                bos.write(parts.get(i));
                byte[] frame = bos.toByteArray();
                recordingframes.add(frame);
                if (DownloadAviExit) return false;
            }

            if (DownloadAviExit) return false;
            if (recordingframes.size() == 0) return false;
            Log.e("DownloadAvi", "start encode");
            encoder = new YapVideoEncoder(streamActivity.this, new File(nomeFile));
            encoder.start();
            Log.e("DownloadAvi", "end encode true");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("DownloadAvi", "end encode");
        return false;

    }

    /**
     * An index running past the end of input throws and is caught, so a pattern cut off by the end
     * of the input counts as no match.
     */
    public static boolean isMatch(byte[] pattern, byte[] input,
                                  int startIndex) {

        try {
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i] != input[startIndex + i])
                    return false;// mismatch
            }
            return true;// matches
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cuts input at each match and drops the matched bytes: pattern "ab" over "xabyabz" gives "x",
     * "y", "z". Input that starts with the pattern gives an empty first block, and input with no
     * match gives one block holding everything.
     */
    public static List<byte[]> split(byte[] pattern, byte[] input) {

        List<byte[]> l = new LinkedList<byte[]>();
        int blockStart = 0;
        for (int i = 0; i < input.length; i++) {
            if (isMatch(pattern, input, i)) {
                l.add(Arrays.copyOfRange(input, blockStart, i));
                i += pattern.length;
                blockStart = i;
            }
        }
        l.add(Arrays.copyOfRange(input, blockStart, input.length));
        return l;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Every activity started from here slides in from the right.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Closing slides this screen out to the right.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handles taps, drags and pinches on the camera area and writes the result to whichever view
     * is visible. A drag starts only when zoomed in, and its offset is kept in prevDx and prevDy
     * so the next drag continues from there. Translation is clamped to width times (scale − 1) /
     * 2: a 1000 px wide view at scale 2 may move at most 500 px each way.
     */
    private void setZoomable(MotionEvent m) {
        int action = m.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                Log.e("action", "action down");
                // A double tap sets ZOOM first. When doubleTap has just raised the scale to 2, the
                // check below turns the mode into DRAG; at scale 1 it stays ZOOM, so the reset
                // scale is applied with zero translation.
                if (firstTouch && System.currentTimeMillis() - time <= 300) {
                    firstTouch = false;
                    mode = Mode.ZOOM;
                    doubleTap(); // Gestisci il doppio tap
                } else {
                    firstTouch = true;
                    time = System.currentTimeMillis();
                }
                if (scale > MIN_ZOOM) {
                    mode = Mode.DRAG;
                    startX = m.getX() - prevDx;
                    startY = m.getY() - prevDy;
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.e("action", "action up");
                mode = Mode.NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.e("action", "action pointer up");
                mode = Mode.NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.DRAG) {
                    Log.e("action", "action move");
                    dx = m.getX() - startX;
                    dy = m.getY() - startY;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.e("action", "action cancel");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e("action", "action pointer down");
                mode = Mode.ZOOM;
                break;
        }

        prevDx = dx;
        prevDy = dy;

        // The detector sees every event, so ScaleListener updates scale before the transform below
        // uses it.
        mScaleGestureDetector.onTouchEvent(m);
        if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
            if (layoutLive.getVisibility() == View.VISIBLE) {
                float maxDx = (liveImageView.getWidth() - (liveImageView.getWidth() / scale)) / 2 * scale;
                float maxDy = (liveImageView.getHeight() - (liveImageView.getHeight() / scale)) / 2 * scale;
                dx = Math.min(Math.max(dx, -maxDx), maxDx);
                dy = Math.min(Math.max(dy, -maxDy), maxDy);
                liveImageView.setScaleX(scale);
                liveImageView.setScaleY(scale);
                liveImageView.setTranslationX(dx);
                liveImageView.setTranslationY(dy);
            } else if (videoSurface.getVisibility() == View.VISIBLE) {
                // For recordings the limits come from videoSurface's size, but the transform is
                // applied to its container.
                float maxDx = (videoSurface.getWidth() - (videoSurface.getWidth() / scale)) / 2 * scale;
                float maxDy = (videoSurface.getHeight() - (videoSurface.getHeight() / scale)) / 2 * scale;
                dx = Math.min(Math.max(dx, -maxDx), maxDx);
                dy = Math.min(Math.max(dy, -maxDy), maxDy);
                videoSurfaceContainer.setScaleX(scale);
                videoSurfaceContainer.setScaleY(scale);
                videoSurfaceContainer.setTranslationX(dx);
                videoSurfaceContainer.setTranslationY(dy);
            }
        }
    }

    /**
     * Multiplies scale by each pinch step's factor and clamps it to MIN_ZOOM and MAX_ZOOM: 3.8
     * with a factor of 1.1 gives 4.18, which is kept at 4. A step whose factor has a different
     * sign from the last accepted one only clears lastScaleFactor. It also counts consecutive
     * steps in each direction and, after five in a row, sets startScale and restarts both counts.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {

                Log.e("scala", "entered countIn: " + countIn + "countOut: " + countOut);

                scale *= scaleFactor;
                oldScale = realScale;
                realScale = scale;

                // Assicurati che lo zoom sia limitato se necessario
                scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));

                // Aggiorna l'ultimo scale factor
                lastScaleFactor = scaleFactor;

                if (realScale < oldScale) {
                    countIn = 0;
                    countOut++;

                    if (countOut > 4) {
                        startScale = true;
                        Log.e("scala", "ZOOM OUT");
                        countOut = 0;
                        countIn = 0;
                    }
                } else {
                    countOut = 0;
                    countIn++;

                    if (countIn > 4) {
                        startScale = true;
                        Log.e("scala", "ZOOM IN");
                        countIn = 0;
                        countOut = 0;
                    }
                }
            } else {
                lastScaleFactor = 0;
            }

            Log.e("scale", "scale: " + scale + "lastScale: " + lastScaleFactor + "scaleFactor: " + scaleFactor);
            return true;
        }
    }

}
