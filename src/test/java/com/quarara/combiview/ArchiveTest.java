/*
 * Tests the archive screen, which lists videos kept on the phone. archive() writes one-byte .mp4
 * files into Ingresso's folder, with clips at its top and recordings under tempRec, then logs in
 * and opens the archive from the clip list. Each test then checks the row labels, the day headers
 * and the two tabs, playing a recording, and the files a delete leaves. rows() reads the list's
 * size, and left() reads the files still on disk.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.streamActivity;
import com.quarara.combiview.ui.videoListActivity;
import com.quarara.combiview.ui.videoListArchiveActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The archive of clips and recordings kept on the phone, and which files its deletes remove. */
public class ArchiveTest extends SensorScreenTest
{
    /**
     * Clip names run year_month_day_hour_minute_second, newest first. The first two fall on 1
     * March, so only rows 0 and 2 show a day header.
     */
    private static final String[] CLIPS = {"2025_03_01_10_00_00.mp4", "2025_03_01_09_00_00.mp4", "2025_02_27_08_00_00.mp4"};
    private File dir;

    /** Ingresso's clips (and recordings) on the phone, then its archive, reached from its clip list. */
    private ActivityController<videoListArchiveActivity> archive(String... recordings) throws Exception
    {
        // The same folder where the player saves downloaded clips, under the app's external files
        // directory.
        dir = new File(app.getExternalFilesDir(null), "CB0001AAA");
        // mkdirs creates the sensor folder and tempRec in one call, and the recordings loop needs
        // tempRec to exist.
        new File(dir, "tempRec").mkdirs();
        for (String f : CLIPS)
            Files.write(new File(dir, f).toPath(), new byte[]{1});
        for (String f : recordings)
            Files.write(new File(dir, "tempRec/" + f).toPath(), new byte[]{1});
        ActivityController<SensorStaActivity> h = home("mario.rossi@example.com", "Password1");
        device(h.get(), "Ingresso").findViewById(R.id.mainLayout).performClick();
        ActivityController<videoListActivity> l = next(h, videoListActivity.class);
        // Waits for the clip list's 5 cloud rows to load before leaving it for the archive.
        waitFor(() -> ((ListView) l.get().findViewById(R.id.eventList)).getAdapter().getCount() == 5);
        l.get().findViewById(R.id.btnVideoArchive).performClick();
        return next(l, videoListArchiveActivity.class);
    }

    private static int rows(videoListArchiveActivity a)
    {
        return ((ListView) a.findViewById(R.id.eventList)).getAdapter().getCount();
    }

    private String[] left(String sub)
    {
        // The .mp4 filter leaves out the tempRec folder when sub is "". Sorting gives a fixed
        // order to compare, which File.list does not promise.
        String[] n = new File(dir, sub).list((d, f) -> f.endsWith(".mp4"));
        Arrays.sort(n);
        return n;
    }

    @Test
    public void tabsPlayRecordingDeleteAll() throws Exception
    {
        // Every source reports 5000 ms, so preparing any player succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player created, so the one the stream screen makes for the recording can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String rec = "Ingresso live 02_03_2025_18_30_00.mp4";
        ActivityController<videoListArchiveActivity> c = archive(rec, "Ingresso live 01_03_2025_07_15_00.mp4");
        videoListArchiveActivity a = c.get();
        assertEquals(3, rows(a));
        View r0 = row(a, R.id.eventList, 0), r1 = row(a, R.id.eventList, 1), r2 = row(a, R.id.eventList, 2);
        // CLIPS[0], 2025_03_01_10_00_00, shows its time as the label and "01 marzo 2025" as the
        // day header.
        assertEquals("10:00:00 01 marzo 2025", text(r0, R.id.label) + " " + text(r0, R.id.data));
        assertEquals("27 febbraio 2025", text(r2, R.id.data));
        assertTrue(r0.findViewById(R.id.data).getVisibility() == View.VISIBLE && r2.findViewById(R.id.data).getVisibility() == View.VISIBLE);
        // Row 1 (09:00 on 1 March) shares row 0's day, so its header is hidden.
        assertEquals(View.GONE, r1.findViewById(R.id.data).getVisibility());

        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Tab 1 lists the tempRec recordings, newest first: 02_03 18:30 before 01_03 07:15.
        assertEquals(2, rows(a));
        r0 = row(a, R.id.eventList, 0);
        assertEquals("18:30:00 02 marzo 2025", text(r0, R.id.label) + " " + text(r0, R.id.data));
        // a recording plays from the phone instead of being looked for on the cloud
        r0.findViewById(R.id.mainLayout).performClick();
        ActivityController<streamActivity> s = next(c, streamActivity.class);
        waitFor(() -> !shown(s.get(), R.id.progressLoading));
        assertTrue(shown(s.get(), R.id.videoSurface));
        // The player's source is the recording's file path in tempRec.
        assertEquals(DataSource.toDataSource(new File(dir, "tempRec/" + rec).getPath()), shadowOf(players.get(0)).getDataSource());
        s.pause();

        // Brings the archive back to the front after the player screen.
        c.resume();
        // The trash button enters selection mode. With nothing checked, btnRemove offers to delete
        // the whole tab.
        a.findViewById(R.id.btnTrash).performClick();
        assertEquals("Elimina tutte le registrazioni", text(a, R.id.btnRemove));
        a.findViewById(R.id.btnRemove).performClick();
        assertEquals("Eliminare tutte le registrazioni?", dialogTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(a));
        // Only tempRec is emptied; the three clips in the folder above stay.
        assertEquals(0, left("tempRec").length);
        assertEquals(3, left("").length);
        // an empty list offers nothing to select
        a.findViewById(R.id.btnTrash).performClick();
        assertFalse(shown(a, R.id.btnRemove));
        tabs.getTabAt(0).select();
        // The clips tab still lists its 3 rows after the recordings are gone.
        assertEquals(3, rows(a));
    }

    @Test
    public void deleteSelectedRemovesTheirFilesOnly() throws Exception
    {
        videoListArchiveActivity a = archive().get();
        a.findViewById(R.id.btnTrash).performClick();
        assertTrue(shown(a, R.id.btnRemove));
        View r0 = row(a, R.id.eventList, 0);
        CheckBox first = r0.findViewById(R.id.checkBox), last = row(a, R.id.eventList, 2).findViewById(R.id.checkBox);
        first.setChecked(true);
        // Once any row is checked, btnRemove hides; unchecking the last one brings it back.
        assertFalse(shown(a, R.id.btnRemove));
        first.setChecked(false);
        assertTrue(shown(a, R.id.btnRemove));
        first.setChecked(true);
        last.setChecked(true);
        // scrolled, the first row's view is used for the second row: it shows that row's own mark
        ListView lv = a.findViewById(R.id.eventList);
        // getView is handed row 0's view for position 1, as when scrolling. The box must show row
        // 1's own unchecked state, not row 0's mark.
        assertFalse(((CheckBox) lv.getAdapter().getView(1, r0, lv).findViewById(R.id.checkBox)).isChecked());
        // A second tap on the trash button deletes the checked rows: CLIPS[0] and CLIPS[2].
        a.findViewById(R.id.btnTrash).performClick();

        assertArrayEquals(new String[]{CLIPS[1]}, left(""));
        // Deleting clips leaves the recordings folder in place.
        assertTrue(new File(dir, "tempRec").isDirectory());
        assertEquals(1, rows(a));
        View r = row(a, R.id.eventList, 0);
        assertEquals("09:00:00", text(r, R.id.label));
        // The remaining row's play button is back and btnRemove is hidden, so selection mode has
        // ended.
        assertTrue(r.findViewById(R.id.play).getVisibility() == View.VISIBLE && !shown(a, R.id.btnRemove));
    }

    @Test
    public void recordingsBesideAnotherVideo() throws Exception
    {
        // a video that is no recording sorts before them in their folder (deletes were one off)
        videoListArchiveActivity a = archive("Ingresso.mp4", "Ingresso live 02_03_2025_18_30_00.mp4", "Ingresso live 01_03_2025_07_15_00.mp4").get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // Ingresso.mp4 is not a recording, so only the two "live" files are rows.
        assertEquals(2, rows(a));
        a.findViewById(R.id.btnTrash).performClick();
        ((CheckBox) row(a, R.id.eventList, 0).findViewById(R.id.checkBox)).setChecked(true);
        a.findViewById(R.id.btnTrash).performClick();
        // Row 0 (02_03) is deleted. In sorted order "Ingresso live 01..." comes before
        // "Ingresso.mp4" because a space sorts before a dot.
        assertArrayEquals(new String[]{"Ingresso live 01_03_2025_07_15_00.mp4", "Ingresso.mp4"}, left("tempRec"));
    }

    @Test
    public void reopenedInANewProcess()
    {
        // Android reopens the archive in a new process, before any sensor is loaded (it crashed)
        assertEquals(0, rows(Robolectric.buildActivity(videoListArchiveActivity.class).setup().get()));
    }
}
