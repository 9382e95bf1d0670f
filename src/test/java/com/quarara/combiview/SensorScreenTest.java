package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Helpers of the sensor screens' tests (settings, live view, clips, archive): log in and move on as the user does. */
public abstract class SensorScreenTest extends AppTest
{
    /**
     * Robolectric's spinner by default also calls onItemSelected at once from setSelection, which a phone does not
     * (it reports the selection at the next layout): the screens here count on the phone's way.
     */
    @Before
    public void realSpinner()
    {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinner()
    {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Logs in through the first screen: the home screen with its Devices tab. */
    protected static ActivityController<SensorStaActivity> home(String mail, String pw)
    {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shown(m.get(), R.id.btnContainer));
        Button login = m.get().findViewById(R.id.loginBtn);
        login.performClick();
        ((EditText) m.get().findViewById(R.id.emaill)).setText(mail);
        ((EditText) m.get().findViewById(R.id.pswl)).setText(pw);
        login.performClick();
        waitFor(() -> shadowOf(m.get()).peekNextStartedActivity() != null);
        return next(m, SensorStaActivity.class);
    }

    /** The screen the current one started, which goes to the background as on the phone. */
    protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> c)
    {
        Intent i = shadowOf(from.get()).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(c.getName()))
            fail("expected " + c.getSimpleName() + ", got " + i);
        from.pause();
        return Robolectric.buildActivity(c, i).setup();
    }

    /** Picks a spinner entry: the spinner tells its listener at the next frame. */
    protected static void select(Spinner s, int pos)
    {
        s.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Row pos of a list as the list draws it (its listeners act on that position). */
    protected static View row(Activity a, int list, int pos)
    {
        ListView lv = a.findViewById(list);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The Devices tab's row of the sensor with that name. */
    protected static View device(Activity home, String name)
    {
        ListView lv = home.findViewById(R.id.deviceList);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(text(row(home, R.id.deviceList, i), R.id.titleDevice)))
                return row(home, R.id.deviceList, i);
        throw new AssertionError("no row " + name);
    }

    protected static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id)
    {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Title of the latest dialog: the app's own (alertdialog_confirm, bottom sheet) or an AlertDialog's. */
    protected static String dialogTitle()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d.findViewById(R.id.title) != null ? d.findViewById(R.id.title) : d.findViewById(R.id.alertTitle);
        return t.getText().toString();
    }

    /** Taps a button of the latest AlertDialog (its listener runs through the main looper). */
    protected static void tap(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the app's "save as" request (ACTION_CREATE_DOCUMENT) with a document written to a new file, which it returns. */
    protected static File saveAs(Activity a, String type) throws Exception
    {
        ShadowActivity.IntentForResult r;
        do
        {
            waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
            r = shadowOf(a).getNextStartedActivityForResult();
        }
        while (!Intent.ACTION_CREATE_DOCUMENT.equals(r.intent.getAction()));
        assertEquals(type, r.intent.getType());
        File f = File.createTempFile("saved", null);
        Uri doc = Uri.parse("content://documents/" + f.getName());
        shadowOf(a.getContentResolver()).registerOutputStream(doc, new FileOutputStream(f));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(doc));
        return f;
    }
}
