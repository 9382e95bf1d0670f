/*
 * Checks the live view of a premium account's sensor as one long session. The test registers a
 * pass-through video encoder, marks the account premium and the second sensor online, then opens
 * the home and taps "Ingresso" to reach the stream screen. On that one screen it checks pictures
 * arriving, a snapshot, zoom, full screen, two recordings, switching sensor and the inactivity
 * timeout. The two helpers that count pictures and record both wait on the image view's drawable
 * being replaced, so progress is measured in new pictures rather than in time.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;

import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.streamActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.CloudServer;

/** The live view of a premium account's sensor. */
public class LiveViewTest extends SensorScreenTest
{
    /** Waits until the live picture has changed n times. */
    private static void pictures(ImageView imv, int n)
    {
        // Each round notes the current drawable and waits for a different, non-null one, so n
        // counts replacements of the picture, not elapsed time.
        for (int i = 0; i < n; i++)
        {
            Drawable d = imv.getDrawable();
            waitFor(() -> imv.getDrawable() != null && imv.getDrawable() != d);
        }
    }

    /**
     * Both taps carry event time 0 and the same point (10, 10), so they arrive as close together
     * in time and place as a double tap can be.
     */
    private static void doubleTap(View v)
    {
        for (int i = 0; i < 2; i++)
        {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /** Records for n pictures and saves the clip; returns the saved copy. */
    private static File record(streamActivity a, ImageView imv, int n) throws Exception
    {
        a.findViewById(R.id.recBtn).performClick();
        // The button's label turning to "STOP" is the sign that recording has started.
        assertEquals("STOP", text(a, R.id.recBtn));
        pictures(imv, n);
        // while recording the button is not clickable: the tap lands on the bar around it
        a.findViewById(R.id.layout_actions).performClick();
        // Saving under the "video/mp4" type gives back the file the clip was written to.
        return saveAs(a, "video/mp4");
    }

    private static void rotate(ActivityController<streamActivity> c, int orientation)
    {
        // Copying the current configuration keeps every other field as it is, so the activity sees
        // only an orientation change, as after a real rotation.
        Configuration conf = new Configuration(c.get().getResources().getConfiguration());
        conf.orientation = orientation;
        c.configurationChange(conf);
    }

    @Test
    public void picturesSnapshotZoomFullscreenRecordSwitchTimeout() throws Exception
    {
        // The registered encoder's callback copies each input buffer to the output unchanged, so
        // recording produces bytes without a real codec behind it.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // A premium account with a far expiry makes a tap on a sensor open the live view instead
        // of the clip list.
        CloudServer.setPremium("mario.rossi@example.com", "31/12/2099", true, false);
        // CB0002 is the "Garage" sensor, which the spinner switches to later; it is put online so
        // that it has pictures to show.
        CloudServer.setOnline("CB0002", true);
        ActivityController<SensorStaActivity> h = home("mario.rossi@example.com", "Password1");
        device(h.get(), "Ingresso").findViewById(R.id.mainLayout).performClick();
        ActivityController<streamActivity> c = next(h, streamActivity.class);
        streamActivity a = c.get();
        ImageView imv = a.findViewById(R.id.imv);
        // Two replacements, not one, show that pictures keep coming rather than a single frame
        // being drawn.
        pictures(imv, 2);
        assertFalse(shown(a, R.id.progressLoading) || shown(a, R.id.playBtn));

        a.findViewById(R.id.screenBtn).performClick();
        byte[] jpeg = Files.readAllBytes(saveAs(a, "image/jpeg").toPath());
        // A JPEG file starts with the bytes 0xFF 0xD8, so these checks show the snapshot was
        // written as a real JPEG.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

        View cam = a.findViewById(R.id.containercam);
        doubleTap(cam);
        // The first double tap zooms the picture to twice its size, and the second brings it back
        // to 1.
        assertEquals(2f, imv.getScaleX(), 0);
        doubleTap(cam);
        assertEquals(1f, imv.getScaleX(), 0);

        a.findViewById(R.id.fullscreenBtn).performClick();
        // Full screen asks for landscape and sets the window's full-screen flag; rotate then
        // delivers the configuration that the request asks for.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        rotate(c, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(shown(a, R.id.layout_actionsLand) && !shown(a, R.id.linearTop));
        a.findViewById(R.id.fullscreenBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(c, Configuration.ORIENTATION_PORTRAIT);
        assertTrue(shown(a, R.id.layout_actions) && shown(a, R.id.linearTop));

        // a long clip, then a short one in the same screen (the second one got no frames)
        assertTrue(record(a, imv, 10).length() > 0);
        // Each saved file must hold some bytes, even the short clip.
        assertTrue(record(a, imv, 1).length() > 0);

        Spinner spin = a.findViewById(R.id.spinner);
        // Position 0 of the spinner holds "Garage" in this session, as the check below shows.
        select(spin, 0);
        pictures(imv, 1);
        assertEquals("Garage", text(spin.getSelectedView(), R.id.textRoom));
        // the other sensor's loop has ended: one loop asks for pictures
        waitFor(() -> threads(streamActivity.class) == 1);

        // 30 s on, the screen asks whether the user is still there; unanswered for 5 s, it closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Sei ancora lì?", dialogTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        // The answer restarts the 30 s wait, and the screen closes 5 s after the next unanswered
        // question. That is 35 s after the answer, so at 29 s the screen is still open and at 36 s
        // it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(a.isFinishing());
        c.pause();
    }
}
