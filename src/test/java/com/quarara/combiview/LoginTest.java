package com.quarara.combiview;

import static com.quarara.combiview.RegisterTest.click;
import static com.quarara.combiview.RegisterTest.code;
import static com.quarara.combiview.RegisterTest.dialog;
import static com.quarara.combiview.RegisterTest.start;
import static com.quarara.combiview.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/** Log in, auto-login, and the account rules they rest on. */
public class LoginTest extends AppTest
{
    private static final String MARIO = "mario.rossi@example.com", LUCA = "luca.neri@example.com";

    @Test
    public void loginStoresAccountAndOpensDevicesTab()
    {
        MainActivity a = start();
        // The first tap only opens the login form; nothing is sent yet.
        click(a, R.id.loginBtn);
        assertTrue(shown(a, R.id.loginLayout));
        type(a, R.id.emaill, MARIO);
        click(a, R.id.loginBtn);
        // With the mail filled in and the password empty, only the password field is marked.
        assertTrue(outlined(a.findViewById(R.id.pswl)) && !outlined(a.findViewById(R.id.emaill)));
        type(a, R.id.pswl, "Password0");
        click(a, R.id.loginBtn);
        waitFor(() -> dialog().contains("Password errata"));
        assertTrue(shown(a, R.id.loginLayout));
        type(a, R.id.pswl, "Password1");
        click(a, R.id.loginBtn);
        SensorStaActivity home = home(a);
        assertEquals(R.id.navigation_device, ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).getSelectedItemId());
        // Mario's account has two sensors, and logging in loads both into the controller.
        assertEquals(2, SensoriController.getInstance(a).listaSensori.size());
        MyDatabase db = new MyDatabase(app);
        db.open();
        Cursor c = db.getImpostazioni();
        assertTrue(c.moveToNext());
        // Columns 1 and 2 of the stored settings row hold the mail and the password that
        // auto-login uses later.
        assertEquals(MARIO + " Password1", c.getString(1) + " " + c.getString(2));
        db.close();
    }

    @Test
    public void unconfirmedAccountIsActivatedWithMailedCode()
    {
        MainActivity a = start();
        click(a, R.id.loginBtn);
        type(a, R.id.emaill, LUCA);
        type(a, R.id.pswl, "Password3");
        click(a, R.id.loginBtn);
        // An unconfirmed account switches the form to code entry and relabels the login button.
        waitFor(() -> shown(a, R.id.verifyCodeLayout));
        assertEquals("Verifica codice", ((TextView) a.findViewById(R.id.loginBtn)).getText().toString());
        code(a, CloudServer.lastCode(LUCA));
        click(a, R.id.loginBtn);
        waitFor(() -> dialog().contains("Account attivato"));
        assertTrue(shown(a, R.id.registerBtn));
    }

    @Test
    public void laterStartLogsInWithStoredAccountOrOffersRetry() throws Exception
    {
        MyDatabase db = new MyDatabase(app);
        db.open();
        // Storing the account before the activity starts makes MainActivity try to log in by
        // itself.
        db.addAccount(MARIO, "Password1");
        db.close();
        cloud.stop();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialog().contains("Errore di connessione"));
        // With the server down, the first attempt ends in a connection-error dialog and the start
        // buttons stay hidden.
        assertFalse(shown(a, R.id.btnContainer));
        cloud = CloudServer.start(443);
        // The server is back before "ok" is tapped, so the retry that this tap starts can succeed.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        home(a);
        // A second fresh start logs in again with the same stored account.
        home(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void loginReplyIsParsedIntoUserData()
    {
        UserController u = UserController.getInstance(app);
        assertEquals(UserController.userEnum.OK.toString(), u.loginConnect(MARIO, "Password1"));
        assertEquals("Mario Rossi", u.datiUtente.nome + " " + u.datiUtente.cognome);
        // The sensor token is 32 lowercase hex digits, and the session id is 36 characters of hex
        // digits and dashes, the shape of a UUID.
        assertTrue(u.tokenSensore.matches("[0-9a-f]{32}"));
        assertTrue(u.sessionID.matches("[0-9a-f-]{36}"));
        assertEquals(UserController.userEnum.WRONG_PASSWORD.toString(), u.loginConnect(MARIO, "Password2"));
        assertEquals(UserController.userEnum.CODE_NOT_CONFIRMED.toString(), u.loginConnect(LUCA, "Password3"));
        assertEquals(UserController.userEnum.EMAIL_NOT_PRESENT.toString(), u.loginConnect("nessuno@example.com", "Password1"));
    }

    @Test
    public void checkLoginRelogsAfterTwoMinutesAndFallsBackToStart()
    {
        MainActivity a = start();
        UserController u = UserController.getInstance(a);
        u.mail = MARIO;
        u.pw = "Sbagliata1";
        // 60 s since the last login is under two minutes, so no new login is made and lastLogin
        // stays unchanged.
        long t = System.currentTimeMillis() - 60000;
        MainActivity.lastLogin = t;
        u.checkLoginUser();
        assertEquals(t, MainActivity.lastLogin);
        assertNull(shadowOf(a).getNextStartedActivity());
        // t - 61000 puts the last login 121 s back, past two minutes. The wrong password then
        // still updates lastLogin and restarts MainActivity with CLEAR_TOP.
        MainActivity.lastLogin = t - 61000;
        u.checkLoginUser();
        assertTrue(MainActivity.lastLogin > t);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        u.pw = "Password1";
        // With the right password, the same renewal succeeds, starts nothing and refills the user
        // data.
        MainActivity.lastLogin = t - 61000;
        u.checkLoginUser();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Mario", u.datiUtente.nome);
    }

    @Test
    public void mailAndPasswordRulesOfTheForm()
    {
        assertTrue(MainActivity.isEmailValid("anna.bianchi@example.com"));
        // The mail is rejected when it is null, has no "@", has no dot after the domain name, or
        // contains a space.
        for (String m : new String[]{null, "anna.bianchi", "anna@example", "anna bianchi@example.com"})
            assertFalse(MainActivity.isEmailValid(m));
        MainActivity a = start();
        click(a, R.id.loginBtn);
        // the empty mail keeps the form from sending: only the password's marking is looked at
        for (String p : new String[]{"1234567", "  1234567 "})
        {
            type(a, R.id.pswl, p);
            click(a, R.id.loginBtn);
            assertTrue(outlined(a.findViewById(R.id.pswl)));
        }
        // Eight characters pass, so the password is no longer marked; the empty mail is marked
        // instead.
        type(a, R.id.pswl, "12345678");
        click(a, R.id.loginBtn);
        assertFalse(outlined(a.findViewById(R.id.pswl)));
        assertTrue(outlined(a.findViewById(R.id.emaill)));
    }

    @Test
    public void logoutForgetsStoredAccount()
    {
        MainActivity a = start();
        UserController.getInstance(a).addAccount(MARIO, "Password1");
        UserController.getInstance(a).logout();
        MainActivity b = start();
        // After logout a new start shows no loading and opens nothing, because no account is left
        // to log in with.
        assertFalse(shown(b, R.id.loading));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    private static SensorStaActivity home(MainActivity a)
    {
        // Waits until MainActivity has queued the next activity, then follows it as the home.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return follow(a, SensorStaActivity.class);
    }
}
