package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.ui.AccountFragment;
import com.quarara.combiview.ui.DeviceFragment;
import com.quarara.combiview.ui.EventsFragment;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.streamActivity;
import com.quarara.combiview.ui.videoListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import standin.CloudServer;

/** The home, its devices tab, and the app opened from a notification. */
public class HomeTest extends AppTest
{
    private static final String MARIO = "mario.rossi@example.com";

    @Test
    public void homeTabsBadgeAndDoubleBack()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("badgeCount", 3).commit();
        SensorStaActivity sta = home(new Intent(app, MainActivity.class));
        BottomNavigationView nav = sta.findViewById(R.id.bottom_nav);
        assertEquals(R.id.navigation_device, nav.getSelectedItemId());
        assertTrue(tab(sta) instanceof DeviceFragment);
        BadgeDrawable badge = nav.getBadge(R.id.navigation_notifiche);
        assertTrue(badge.isVisible());
        assertEquals(3, badge.getNumber());

        nav.findViewById(R.id.navigation_notifiche).performClick();
        settle();
        assertTrue(tab(sta) instanceof EventsFragment);
        assertFalse(badge.isVisible());
        nav.findViewById(R.id.navigation_account).performClick();
        settle();
        assertTrue(tab(sta) instanceof AccountFragment);

        // a press warns, and so does the next one 2 s later; two presses in a row leave
        sta.onBackPressed();
        assertEquals("Premi di nuovo indietro per uscire", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        sta.onBackPressed();
        assertNull(shadowOf(sta).getNextStartedActivity());
        sta.onBackPressed();
        assertTrue(shadowOf(sta).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void devicesListTapNotificationsPremiumAndRemove() throws Exception
    {
        SensorStaActivity sta = home(new Intent(app, MainActivity.class));
        ListView list = sta.findViewById(R.id.deviceList);
        assertEquals("Ingresso", text(list.getChildAt(0), R.id.titleDevice));
        assertEquals("ONLINE", text(list.getChildAt(0), R.id.onlineLabel));
        assertFalse(list.getChildAt(0).findViewById(R.id.removeLayout).isShown());
        assertEquals("Garage", text(list.getChildAt(1), R.id.titleDevice));
        assertEquals("OFFLINE", text(list.getChildAt(1), R.id.onlineLabel));
        assertTrue(list.getChildAt(1).findViewById(R.id.removeLayout).isShown());

        // free account: a tap opens the clips
        list.getChildAt(0).findViewById(R.id.mainLayout).performClick();
        assertEquals(videoListActivity.class.getName(), shadowOf(sta).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Notifiche attive", text(list.getChildAt(0), R.id.notifBtn));
        list.getChildAt(0).findViewById(R.id.notifBtn).performClick();
        waitFor(() -> settle() && "Notifiche disattivate".equals(text(list.getChildAt(0), R.id.notifBtn)));

        // premium bought: after a pull to refresh a tap opens the live view
        CloudServer.setPremium(MARIO, "31/12/2099", true, false);
        pull(sta);
        list.getChildAt(0).findViewById(R.id.mainLayout).performClick();
        assertEquals(streamActivity.class.getName(), shadowOf(sta).getNextStartedActivity().getComponent().getClassName());

        // premium expired: the next refresh tells so
        CloudServer.setPremium(MARIO, "01/01/2024", false, false);
        pull(sta);
        waitFor(() -> "Servizio Premium Video scaduto".equals(title(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().dismiss();

        // with no connection the removal tells so and the screen is free again
        cloud.stop();
        list.getChildAt(1).findViewById(R.id.removeBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing() && "Errore".equals(title(ShadowDialog.getLatestDialog())));
        cloud = CloudServer.start(443);

        list.getChildAt(1).findViewById(R.id.removeBtn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(ask, android.R.id.message).contains("'Garage'"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Sensore rimosso".equals(title(ShadowDialog.getLatestDialog())));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(done, android.R.id.message).startsWith("Il sensore era offline"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settle() && list.getCount() == 1);
        assertEquals("Ingresso", text(list.getChildAt(0), R.id.titleDevice));

        // the last sensor removed, the list goes; a sensor added later shows it again
        CloudServer.setOnline("CB0001", false);
        pull(sta);
        list.getChildAt(0).findViewById(R.id.removeBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Sensore rimosso".equals(title(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settle() && !list.isShown());
        CloudServer.setOnline("CB0002", true);
        SensoriController.getInstance(app).addSensor("CB0002", "Garage");
        pull(sta);
        assertTrue(list.isShown());
    }

    @Test
    public void notificationOpensTabOrLiveView()
    {
        SensorStaActivity sta = home(new Intent(app, MainActivity.class).putExtra("pendingTab", R.id.navigation_notifiche));
        assertEquals(R.id.navigation_notifiche, ((BottomNavigationView) sta.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertTrue(tab(sta) instanceof EventsFragment);

        // an alarm of a sensor no longer on the account: its clip list opens, empty (it crashed)
        follow(home(new Intent(app, MainActivity.class).setAction("live").putExtra("sn", "CB0003")), videoListActivity.class);

        // the home already running gets the intent of a notification: its tab opens
        ActivityController<SensorStaActivity> c = Robolectric.buildActivity(SensorStaActivity.class).setup();
        c.pause().newIntent(new Intent(app, SensorStaActivity.class).putExtra("pendingTab", R.id.navigation_notifiche)).resume();
        settle();
        assertTrue(tab(c.get()) instanceof EventsFragment);

        // an alarm of CB0001: the clips for a free account, the live view for a premium one
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Class<?> next : new Class<?>[]{videoListActivity.class, streamActivity.class})
        {
            nm.notify(7, new Notification());
            sta = home(new Intent(app, MainActivity.class).setAction("live").putExtra("sn", "CB0001").putExtra("not_id", 7));
            assertNull(shadowOf(nm).getNotification(7));
            assertEquals(next.getName(), shadowOf(sta).getNextStartedActivity().getComponent().getClassName());
            CloudServer.setPremium(MARIO, "31/12/2099", true, false);
        }
        // and for a premium one
        follow(home(new Intent(app, MainActivity.class).setAction("live").putExtra("sn", "CB0003")), videoListActivity.class);
    }

    @Test
    public void homeClosedWhileItLoads()
    {
        home(new Intent(app, MainActivity.class));
        // closed (as by a rotation) while a sensor is removed, or while the notifications load
        ActivityController<SensorStaActivity> c = Robolectric.buildActivity(SensorStaActivity.class).setup();
        settle();
        ((ListView) c.get().findViewById(R.id.deviceList)).getChildAt(1).findViewById(R.id.removeBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closeWhileLoading(c);
        c = Robolectric.buildActivity(SensorStaActivity.class).setup();
        c.get().findViewById(R.id.navigation_notifiche).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        closeWhileLoading(c);
    }

    /** Destroys the home at once; its workers must then end without an uncaught exception. */
    private static void closeWhileLoading(ActivityController<SensorStaActivity> c)
    {
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        c.pause().stop().destroy();
        waitFor(() -> threads(DeviceFragment.class) + threads(EventsFragment.class) == 0);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
    }

    /** The stored account lets MainActivity log in by itself and open the home. */
    private SensorStaActivity home(Intent start)
    {
        SensorStaActivity sta = storedLogin(MARIO, "Password1", start);
        settle();
        return sta;
    }

    /** Drags the list down as a finger does, then waits until the refresh has finished. */
    private static void pull(SensorStaActivity sta) throws Exception
    {
        // the last refresh's timers run out first, so only this refresh can end the spinner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SwipeRefreshLayout s = sta.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        float x = s.getWidth() / 2f;
        float[] ys = {10, 60, 400, 900};
        for (int i = 0; i < ys.length; i++)
            s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, ys[i], 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 900, 0));
        assertTrue(s.isRefreshing());
        // the spinner slides into place as frames are drawn, and the end of the slide starts the
        // refresh; where no frame has ended it yet, end it here
        View spinner = s.getChildAt(0) instanceof ListView ? s.getChildAt(1) : s.getChildAt(0);
        if (spinner.getAnimation() != null)
        {
            spinner.clearAnimation();
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        }
        waitFor(() -> settle() && !s.isRefreshing());
    }

    private static boolean settle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return true;
    }

    private static Fragment tab(SensorStaActivity sta)
    {
        return sta.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id)
    {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
