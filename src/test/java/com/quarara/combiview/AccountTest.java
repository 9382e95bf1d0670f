/*
 * Robolectric tests of the account tab. Each test starts at accountTab(), which logs in with the
 * stored account and selects the tab. It then clicks real buttons and checks the dialogs, the next
 * started activity, UserController's state and what CloudServer holds. Confirmation dialogs use
 * the alertdialog_confirm layout, so the tests tap its okbtn and read its title through
 * confirmTitle(), and work done off the main thread is awaited with waitFor before asserting.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.editpswActivity;
import com.quarara.combiview.ui.infoActivity;
import com.quarara.combiview.ui.premiumActivity;
import com.quarara.combiview.ui.removeAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import standin.CloudServer;

/** The account tab: log out, password, removal of the account, premium, info. */
public class AccountTest extends AppTest
{
    /**
     * The account used for every login and for every CloudServer lookup.
     */
    private static final String MARIO = "mario.rossi@example.com";

    @Test
    public void accountTabShowsUserAndLogsOut()
    {
        SensorStaActivity sta = accountTab();
        assertEquals("Mario Rossi", text(sta, R.id.nome));
        assertEquals(MARIO, text(sta, R.id.mail));

        // with a push token: the token goes, and so do the account's notifications
        UserController.tokenPush = "token-1";
        // Posting a notification lets the check below prove that logout cancels it.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(3, new Notification());
        sta.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation first, and the okbtn of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        // With a token set, logout completes asynchronously, so the test waits for the activity to
        // finish.
        waitFor(sta::isFinishing);
        // The token is cleared to an empty string, not to null.
        assertEquals("", UserController.tokenPush);
        assertEquals(0, shadowOf(nm).size());
        assertFalse(UserController.getInstance(app).islogged());

        // Second logout, now with an empty token: the activity is already finishing right after
        // the click, with no wait needed.
        SensorStaActivity again = accountTab();
        again.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        assertTrue(again.isFinishing());
        assertFalse(UserController.getInstance(app).islogged());

        // a token that Firebase fails to delete (offline) still logs out
        SensorStaActivity third = accountTab();
        pushTokenHeldByFirebase();
        third.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        waitFor(third::isFinishing);
        assertFalse(UserController.getInstance(app).islogged());
    }

    /** A push token as Firebase keeps it on a phone: deleting it needs Google Play services, absent here as offline. */
    private void pushTokenHeldByFirebase()
    {
        // Firebase opens its token store on the first request, as at login
        Task<String> first = FirebaseMessaging.getInstance().getToken();
        // The first getToken call must complete before the preference entry is written.
        waitFor(first::isComplete);
        UserController.tokenPush = "token-1";
        // commit() writes at once, so the entry is in place before the logout click.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|000000000000|*", "token-1").commit();
    }

    /**
     * The first attempt has a mismatched confirmation, so only psw2 is outlined; this also shows
     * that the '>' in the new password is accepted.
     */
    @Test
    public void changePassword()
    {
        SensorStaActivity sta = accountTab();
        sta.findViewById(R.id.btnChangePsw).performClick();
        editpswActivity e = follow(sta, editpswActivity.class);
        type(e, R.id.pswold, "Password1");
        type(e, R.id.psw, "Nuova>Pass1");
        type(e, R.id.psw2, "NuovaPass2");
        e.findViewById(R.id.okbtn).performClick();
        assertTrue(outlined(e.findViewById(R.id.psw2)));
        assertFalse(outlined(e.findViewById(R.id.psw)));

        type(e, R.id.psw2, "Nuova>Pass1");
        e.findViewById(R.id.okbtn).performClick();
        // Polls the confirm dialog's title until the server call has finished.
        waitFor(() -> "Password modificata".equals(confirmTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        assertTrue(e.isFinishing());
        assertTrue(UserController.getInstance(app).islogged());
        // The stored password follows the change, and the server accepts the new one at login.
        assertEquals("Nuova>Pass1", UserController.getInstance(app).pw);
        assertEquals("OK", UserController.getInstance(app).loginConnect(MARIO, "Nuova>Pass1"));
    }

    /**
     * Removal takes two steps: the password, then a six-digit code sent by mail. An empty password
     * is outlined before anything is sent.
     */
    @Test
    public void removeAccount()
    {
        SensorStaActivity sta = accountTab();
        sta.findViewById(R.id.btnDelUser).performClick();
        removeAccountActivity r = follow(sta, removeAccountActivity.class);
        r.findViewById(R.id.okbtn).performClick();
        assertTrue(outlined(r.findViewById(R.id.psw)));
        type(r, R.id.psw, "Password1");
        r.findViewById(R.id.okbtn).performClick();
        // Confirming the removal dialog makes the code form replace the password layout.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        waitFor(() -> shown(r, R.id.stackOnlyCode));
        assertFalse(shown(r, R.id.pswLayout));
        // Kept to prove that resending issues a different code.
        String first = CloudServer.lastCode(MARIO);

        r.findViewById(R.id.btnResendCode).performClick();
        waitFor(() -> "Ti abbiamo inviato un codice via email".equals(confirmTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        String code = CloudServer.lastCode(MARIO);
        assertNotEquals(first, code);

        // Only five of the six boxes are filled, so only the empty sixth is outlined.
        int[] boxes = {R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6};
        for (int i = 0; i < 5; i++)
            type(r, boxes[i], code.substring(i, i + 1));
        r.findViewById(R.id.okbtn).performClick();
        assertTrue(outlined(r.findViewById(R.id.c6)));
        assertFalse(outlined(r.findViewById(R.id.c1)));
        type(r, R.id.c6, code.substring(5));
        r.findViewById(R.id.okbtn).performClick();
        waitFor(() -> "Il tuo account è stato eliminato".equals(confirmTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        // Advances 600 ms of main-looper time, so the delayed move to MainActivity has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserController.getInstance(app).islogged());
        // The server no longer knows the mail address.
        assertEquals("EMAIL NOT PRESENT", UserController.getInstance(app).loginConnect(MARIO, "Password1"));
    }

    /**
     * The controller is kept so that pause and resume make the screen load the status again after
     * CloudServer changes.
     */
    @Test
    public void premiumStatusAndActivationCode()
    {
        SensorStaActivity sta = accountTab();
        sta.findViewById(R.id.btnPremium).performClick();
        // Built from the started intent, so the screen receives what the tab put into it.
        ActivityController<premiumActivity> c = Robolectric.buildActivity(premiumActivity.class, shadowOf(sta).getNextStartedActivity()).setup();
        premiumActivity p = c.get();
        loaded();
        assertEquals("FREE", text(p, R.id.statoServizio));
        assertTrue(shown(p, R.id.stackFreeInfo));
        assertFalse(shown(p, R.id.stackScadenza));

        // Per the asserts, a future date with both flags true shows ATTIVO (TRIAL), and a past
        // date with both flags false shows SCADUTO.
        CloudServer.setPremium(MARIO, "30/06/2031", true, true);
        c.pause().resume();
        loaded();
        assertEquals("ATTIVO (TRIAL)", text(p, R.id.statoServizio));
        assertEquals("30/06/2031", text(p, R.id.scadenzaServizio));

        CloudServer.setPremium(MARIO, "01/02/2024", false, false);
        c.pause().resume();
        loaded();
        assertEquals("SCADUTO", text(p, R.id.statoServizio));
        assertEquals("01/02/2024", text(p, R.id.scadenzaServizio));
        assertFalse(shown(p, R.id.stackFreeInfo));

        // renew: a part of the code with a character missing is marked
        CloudServer.addPremiumCode("ABCD1234EFGH5678");
        p.findViewById(R.id.btnattiva).performClick();
        assertTrue(shown(p, R.id.stackCode));
        type(p, R.id.c1, "ABCD");
        type(p, R.id.c2, "1234");
        type(p, R.id.c3, "EFGH");
        type(p, R.id.c4, "567");
        p.findViewById(R.id.okbtn).performClick();
        assertTrue(outlined(p.findViewById(R.id.c4)));
        assertFalse(outlined(p.findViewById(R.id.c3)));
        type(p, R.id.c4, "5678");
        p.findViewById(R.id.okbtn).performClick();
        waitFor(() -> "Servizio Premium attivato".equals(confirmTitle()));
        // Advances 2.1 s of main-looper time past the success dialog, after which the status is
        // loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        loaded();
        assertEquals("ATTIVO", text(p, R.id.statoServizio));
        // Activation sets the expiry to one year from today, in dd/MM/yyyy.
        assertEquals(LocalDate.now().plusYears(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(p, R.id.scadenzaServizio));
        assertTrue(shown(p, R.id.stackInfo));
    }

    @Test
    public void infoScreen()
    {
        SensorStaActivity sta = accountTab();
        sta.findViewById(R.id.btnInfo).performClick();
        infoActivity i = follow(sta, infoActivity.class);
        assertEquals("CombiView", text(i, R.id.appName));
        // Uses contains because the version name sits inside the info_versione text.
        assertTrue(text(i, R.id.appVersion).contains("1.0"));
    }

    /** Logs in by the stored account and opens the Account tab. */
    private SensorStaActivity accountTab()
    {
        SensorStaActivity sta = storedLogin(MARIO, "Password1", new Intent(app, MainActivity.class));
        ((BottomNavigationView) sta.findViewById(R.id.bottom_nav)).findViewById(R.id.navigation_account).performClick();
        // Runs the work posted by the tab switch, so the tab's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return sta;
    }

    /** Waits until the loading dialog of the premium status is gone. */
    private static void loaded()
    {
        // The dialog is taken before waiting, so a dialog opened later cannot replace the one
        // being watched; call this while the loading dialog is the latest one.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    /** Title of the latest alertdialog_confirm dialog, or null. */
    private static String confirmTitle()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // No dialog, a closed dialog, or a dialog without a title view all give null.
        View t = d == null || !d.isShowing() ? null : d.findViewById(R.id.title);
        return t instanceof TextView ? ((TextView) t).getText().toString() : null;
    }

    /**
     * Sets the text directly, without any key events.
     */
    private static void type(Activity a, int id, String s)
    {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
