/*
 * Runs one long flow across a sensor's clip list and player. It enables premium, goes from home
 * through the live view to the clip list, and checks the upload progress and per-day rows. It then
 * switches sensor with the spinner, downloads and plays a clip, seeks, saves the video and two
 * snapshots, and returns to live. Before the flow starts, a pass-through AVC encoder and fake
 * media info are set up so that encoding and playback complete.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.streamActivity;
import com.quarara.combiview.ui.videoListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;

/** The clip list of a sensor and the playing of a clip. */
public class ClipsTest extends SensorScreenTest
{
    private static int rows(videoListActivity l)
    {
        return ((ListView) l.findViewById(R.id.eventList)).getAdapter().getCount();
    }

    @Test
    public void clipsByDayUploadSwitchPlayShareSnapshotLive() throws Exception
    {
        // The encoder copies each input buffer to its output unchanged, with 1 << 21 =
        // 2,097,152-byte buffers, so the encoded file's size equals the raw frame bytes checked
        // below.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // a call in a state that forbids it fails the test (start while still preparing)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        CloudServer.setPremium("mario.rossi@example.com", "31/12/2099", true, false);
        ActivityController<SensorStaActivity> h = home("mario.rossi@example.com", "Password1");
        device(h.get(), "Ingresso").findViewById(R.id.mainLayout).performClick();
        ActivityController<streamActivity> live = next(h, streamActivity.class);
        live.get().findViewById(R.id.listBtn).performClick();
        ActivityController<videoListActivity> lc = next(live, videoListActivity.class);
        videoListActivity l = lc.get();
        // The list is ready once it holds Ingresso's 5 rows.
        waitFor(() -> rows(l) == 5);

        // newest first: the clip still uploading shows its share and no play button; each day has a header
        View up = row(l, R.id.eventList, 0);
        // Keeps the current percentage so the later wait can see it change.
        String share = text(up, R.id.labelLoading);
        assertTrue(share.matches("\\d+%") && up.findViewById(R.id.stackLoading).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, up.findViewById(R.id.play).getVisibility());
        View old = row(l, R.id.eventList, 4);
        // \p{L}+ matches the month written out in letters, as in "01 marzo 2025".
        assertTrue(text(old, R.id.label).matches("\\d\\d:\\d\\d:\\d\\d") && text(old, R.id.data).matches("\\d\\d \\p{L}+ \\d{4}"));
        assertEquals(View.VISIBLE, old.findViewById(R.id.data).getVisibility());
        // Returns only after the upload percentage has moved on.
        waitFor(() -> !text(row(l, R.id.eventList, 0), R.id.labelLoading).equals(share));

        Spinner spin = l.findViewById(R.id.spinner);
        // the fetch runs off the main thread, yet the rows change only along with the list view's count
        spin.getOnItemSelectedListener().onItemSelected(spin, null, 1, 0);
        Thread.sleep(1000);
        assertEquals(((ListView) l.findViewById(R.id.eventList)).getCount(), rows(l));
        select(spin, 1);
        waitFor(() -> rows(l) == 1);
        assertEquals("Garage", text(spin.getSelectedView(), R.id.textRoom));
        select(spin, 0);
        waitFor(() -> rows(l) == 5);

        // the clip is downloaded, its 10 pictures encoded to MP4 and played
        row(l, R.id.eventList, 1).findViewById(R.id.mainLayout).performClick();
        ActivityController<streamActivity> c = next(lc, streamActivity.class);
        streamActivity s = c.get();
        waitFor(() -> !shown(s, R.id.progressLoading) && shown(s, R.id.videoSurface));
        File[] mp4 = new File(app.getExternalFilesDir(null), "CB0001AAA").listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // Ten 320×240 frames at 1.5 bytes per pixel (YUV 4:2:0) come to 1,152,000 bytes. The
        // pass-through encoder keeps that size exactly.
        assertEquals(10 * 320 * 240 * 3 / 2, mp4[0].length());
        SurfaceView sv = s.findViewById(R.id.videoSurface);
        // Robolectric creates no real surface, so each holder callback is told it exists, letting
        // the player attach.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(sv.getHolder());
        // Advances the main looper 300 ms so its delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MediaPlayer p = players.get(players.size() - 1);
        waitFor(p::isPlaying);
        // The 5000 ms duration shows as "00:05".
        assertEquals("00:05", text(s, R.id.oraFplayer));

        s.findViewById(R.id.playBtn).performClick();
        assertFalse(p.isPlaying());
        s.findViewById(R.id.playBtn).performClick();
        assertTrue(p.isPlaying());
        SeekBar seek = s.findViewById(R.id.seekBar1);
        s.onStartTrackingTouch(seek);
        // The seek bar counts seconds here: progress 3 seeks to 3000 ms.
        seek.setProgress(3);
        s.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, p.getCurrentPosition());

        s.findViewById(R.id.recBtn).performClick();
        // The saved video is byte-for-byte the size of the downloaded clip.
        assertEquals(mp4[0].length(), saveAs(s, "video/mp4").length());
        s.findViewById(R.id.screenBtn).performClick();
        assertTrue(saveAs(s, "image/jpeg").length() > 0);
        // the landscape button too (it waited for a live frame)
        s.findViewById(R.id.screenBtnLand).performClick();
        assertTrue(saveAs(s, "image/jpeg").length() > 0);

        s.findViewById(R.id.btnLIVE).performClick();
        ImageView imv = s.findViewById(R.id.imv);
        waitFor(() -> imv.getDrawable() != null && shown(s, R.id.layoutLive));
        // Pausing the screen ends the live view at the end of the test.
        c.pause();
    }
}
