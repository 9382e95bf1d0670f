package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.model.Evento;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.streamActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import standin.CloudServer;

/** The notifications tab; rules: parsing of getEvents replies, filter by sensor. */
public class EventsTest extends AppTest
{
    private SensorStaActivity sta;
    private ListView lv;

    /** Logs in with a stored account and opens the notifications tab. */
    private void openTab(String mail, String pw)
    {
        sta = storedLogin(mail, pw, new Intent(app, MainActivity.class));
        sta.findViewById(R.id.navigation_notifiche).performClick();
        waitFor(() -> (lv = sta.findViewById(R.id.eventList)) != null && lv.getCount() > 3);
    }

    private View row(int i)
    {
        return lv.getAdapter().getView(i, null, lv);
    }

    private String text(int i, int id)
    {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private boolean visible(int i, int id)
    {
        return row(i).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Every event row draws, and shows a day header exactly where its day differs from the row above. */
    private void checkRows()
    {
        int headers = 0;
        for (int i = 0; i < lv.getCount() - 3; i++)
        {
            assertFalse(text(i, R.id.label).isEmpty());
            boolean newDay = i == 0 || !text(i, R.id.data).equals(text(i - 1, R.id.data));
            assertEquals("header of row " + i, newDay, visible(i, R.id.data));
            headers += newDay ? 1 : 0;
        }
        assertTrue(headers >= 2);
    }

    private void checkType(int i, String label, int colour)
    {
        assertEquals(label, text(i, R.id.label));
        assertEquals(ContextCompat.getColor(app, colour), ((TextView) row(i).findViewById(R.id.orario)).getCurrentTextColor());
    }

    /** The end of a pull: Robolectric runs no view animation, so the listener it would call is called here. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception
    {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    @Test
    public void notificationsTab() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("badgeCount", 3).commit();
        openTab("mario.rossi@example.com", "Password1");
        BottomNavigationView nav = sta.findViewById(R.id.bottom_nav);
        assertFalse(nav.getBadge(R.id.navigation_notifiche).isVisible());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("badgeCount", -1));
        assertTrue(shown(sta, R.id.spinner));
        assertFalse(shown(sta, R.id.linearTop));

        // newest first: CB0001 5' allarm (clip uploading), 30' allarm (clip), CB0002 60' disconnected, CB0001 95' allarmD, 180' connected
        checkType(0, "Allarme", R.color.red);
        assertEquals("Ingresso", text(0, R.id.labelSensor));
        assertTrue(visible(0, R.id.stackLoading));
        assertTrue(text(0, R.id.labelLoading).matches("\\d+%"));
        assertFalse(visible(0, R.id.play));
        assertTrue(visible(1, R.id.play));
        checkType(2, "Sensore disconnesso", R.color.red);
        assertEquals("Garage", text(2, R.id.labelSensor));
        assertFalse(visible(2, R.id.play) || visible(2, R.id.stackLoading));
        checkType(3, "Allarme (impianto disinserito)", R.color.yellow);
        checkType(4, "Sensore connesso", R.color.green);
        assertEquals(R.drawable.connection, shadowOf(((ImageView) row(4).findViewById(R.id.icona)).getDrawable()).getCreatedFromResId());
        assertEquals(16, lv.getCount());
        checkRows();

        // a clip still uploading does not play; a finished one opens the player on that clip
        row(0).findViewById(R.id.mainLayout).performClick();
        assertNull(shadowOf(sta).getNextStartedActivity());
        row(1).findViewById(R.id.mainLayout).performClick();
        Intent play = shadowOf(sta).getNextStartedActivity();
        assertEquals(streamActivity.class.getName(), play.getComponent().getClassName());
        String file = play.getStringExtra("parameter").replaceAll("(?s).*filename=", "");
        assertTrue(new String(Base64.decode(file, Base64.DEFAULT)).endsWith(text(1, R.id.orario).replace(':', '_') + ".avi"));

        // scrolling to the end loads the next page (CB0001's 11th and 12th events), once: also when the user
        // scrolls up and down again while the cloud is busy (it answers one request at a time)
        synchronized (CloudServer.class)
        {
            while (lv.getLastVisiblePosition() < lv.getCount() - 1)
                lv.scrollListBy(60);
            lv.scrollListBy(-120);
            lv.scrollListBy(120);
        }
        waitFor(() ->
        {
            lv.scrollListBy(60);
            return lv.getCount() >= 18;
        });
        checkRows();
        // the next page keeps the filter and the names; its reloads while a clip uploads add no repeats
        assertTrue(shown(sta, R.id.spinner) && visible(0, R.id.labelSensor));
        long reloaded = System.currentTimeMillis() + 4500;
        waitFor(() -> System.currentTimeMillis() > reloaded);
        assertEquals(18, lv.getCount());

        // pull to refresh shows what happened since: Garage came back online
        CloudServer.setOnline("CB0002", true);
        pull(sta.findViewById(R.id.swiperefresh));
        waitFor(() -> text(0, R.id.label).equals("Sensore connesso"));
        assertEquals("Garage", text(0, R.id.labelSensor));
    }

    @Test
    public void filterBySensor()
    {
        openTab("mario.rossi@example.com", "Password1");
        Spinner spin = sta.findViewById(R.id.spinner);
        assertEquals(3, spin.getCount());
        spin.performClick();
        assertEquals(R.drawable.chevron_up_circle_fill, arrow(spin));
        spin.setSelection(2);
        spin.onWindowFocusChanged(true);
        assertEquals(R.drawable.chevron_down_circle_fill, arrow(spin));
        waitFor(() -> lv.getCount() == 6);
        assertEquals("Garage", ((TextView) spin.getSelectedView().findViewById(R.id.textRoom)).getText().toString());
        assertEquals("Sensore disconnesso", text(0, R.id.label));
        assertEquals("Allarme", text(1, R.id.label));
        assertEquals("Sensore connesso", text(2, R.id.label));
        assertFalse(visible(0, R.id.labelSensor));
        // rows 1 and 2 are exactly a week apart, same weekday: each has its own day header
        assertTrue(visible(2, R.id.data));
        checkRows();
        spin.setSelection(0);
        waitFor(() -> lv.getCount() == 16);
        assertTrue(visible(0, R.id.labelSensor));

        // Garage (10 events) chosen, the next page holds only Ingresso's: nothing is added
        for (int i = 0; i < 7; i++)
            CloudServer.setOnline("CB0002", i % 2 == 0);
        spin.setSelection(2);
        waitFor(() -> lv.getCount() == 13);
        waitFor(() ->
        {
            lv.scrollListBy(60);
            return shown(sta, R.id.loadingBottom);
        });
        waitFor(() -> !shown(sta, R.id.loadingBottom));
        assertEquals(13, lv.getCount());
    }

    /** The chevron that the spinner's first row shows. */
    private static int arrow(Spinner spin)
    {
        ImageView a = spin.getAdapter().getView(0, null, spin).findViewById(R.id.arrow);
        return shadowOf(a.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void oneSensorShowsItsNameInsteadOfFilter() throws Exception
    {
        openTab("giulia.verdi@example.com", "Password2");
        assertFalse(shown(sta, R.id.spinner));
        assertTrue(shown(sta, R.id.linearTop));
        assertEquals("Ufficio", ((TextView) sta.findViewById(R.id.title)).getText().toString());
        assertEquals(5, lv.getCount());
        assertFalse(visible(0, R.id.labelSensor));

        // a pull while the cloud can't be reached tells so, without a crash, and keeps the rows
        cloud.stop();
        pull(sta.findViewById(R.id.swiperefresh));
        waitFor(() -> "Errore".equals(title(ShadowDialog.getLatestDialog())));
        assertEquals(5, lv.getCount());
    }

    @Test
    public void eventsRepliesParsedPerSensorAndPage()
    {
        UserController.getInstance(app).addAccount("mario.rossi@example.com", "Password1");
        SensoriController sc = SensoriController.getInstance(app);
        sc.listaSensori = sc.getSensorList();
        ArrayList<ArrayList<Evento>> p0 = sc.getEventsList(0);
        assertEquals(2, p0.size());
        ArrayList<Evento> ingresso = p0.get(0), garage = p0.get(1);
        assertEquals(10, ingresso.size());
        assertEquals(3, garage.size());
        for (Evento e : ingresso)
            assertEquals("CB0001 Ingresso", e.matricola + " " + e.nome);
        assertEquals("CB0002 Garage", garage.get(0).matricola + " " + garage.get(0).nome);
        // each group oldest first; the newest of Ingresso happened 5 minutes ago
        assertEquals("disconnected", ingresso.get(0).tipo);
        assertEquals("allarm", ingresso.get(9).tipo);
        assertTrue(ingresso.get(0).data.before(ingresso.get(9).data));
        assertEquals(5 * 60000, System.currentTimeMillis() - ingresso.get(9).data.getTime(), 60000);
        assertEquals("connected allarm disconnected", garage.get(0).tipo + " " + garage.get(1).tipo + " " + garage.get(2).tipo);

        ArrayList<ArrayList<Evento>> p1 = sc.getEventsList(1);
        assertEquals(1, p1.size());
        assertEquals(2, p1.get(0).size());
        assertEquals("CB0001", p1.get(0).get(0).matricola);
        assertTrue(p1.get(0).get(1).data.before(ingresso.get(0).data));

        assertTrue(sc.getEventsList(2).isEmpty());
        UserController.getInstance(app).pw = "Sbagliata1";
        assertTrue(sc.getEventsList(0).isEmpty());
    }
}
