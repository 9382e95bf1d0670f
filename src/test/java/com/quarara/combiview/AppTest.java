package com.quarara.combiview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/**
 * Base of the app's tests: a fresh stand-in cloud on 127.0.0.1:443 for every test (the build points the app's
 * hosts at it), Firebase started as the device would, the notification permission granted, and the app's
 * singletons emptied as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected Application app;
    protected CloudServer cloud;

    @Before
    public void startApp() throws Exception
    {
        cloud = CloudServer.start(443);
        app = RuntimeEnvironment.getApplication();
        for (FirebaseApp f : FirebaseApp.getApps(app))
            f.delete();
        FirebaseApp.initializeApp(app);
        empty(FirebaseMessaging.class, "store");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        empty(UserController.class, "mInstance");
        empty(SensoriController.class, "mInstance");
        UserController.tokenPush = "";
    }

    /**
     * Stops the cloud, then ends the app's workers that outlive the test (reloads every 3 s while a clip uploads, the
     * live loop): without the cloud they end at once, and one left running would reach the next test's singletons.
     */
    @After
    public void stopCloud() throws InterruptedException
    {
        cloud.stop();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t != Thread.currentThread() && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.quarara.combiview.")))
            {
                t.interrupt();
                t.join(5000);
            }
    }

    private static void empty(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until cond holds (the app's workers post their results there). */
    protected static void waitFor(BooleanSupplier cond)
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static boolean shown(Activity a, int id)
    {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** With the account stored, MainActivity (started by that intent) logs in by itself: the home screen it opens. */
    protected SensorStaActivity storedLogin(String mail, String pw, Intent start)
    {
        UserController.getInstance(app).addAccount(mail, pw);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        return follow(m, SensorStaActivity.class);
    }

    /** How many threads are running code of that class (its inner classes included). */
    protected static long threads(Class<?> c)
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(c.getName()) || f.getClassName().startsWith(c.getName() + "$"))).count();
    }

    /** Title of an AlertDialog (null for none). */
    protected static String title(Dialog d)
    {
        TextView t = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** Marked as wrong: the red outline replaced the field's normal background. */
    protected static boolean outlined(View v)
    {
        return shadowOf(v.getBackground()).getCreatedFromResId() != R.drawable.bg_radius5_textfield;
    }

    /** The activity that a started one asked for, started itself. */
    protected static <T extends Activity> T follow(Activity from, Class<T> c)
    {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(c.getName()))
            fail("expected " + c.getSimpleName() + ", got " + i);
        ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
        return ctl.get();
    }
}
