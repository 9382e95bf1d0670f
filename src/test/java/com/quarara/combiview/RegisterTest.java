package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.webview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.CloudServer;

/** The register form, its privacy notice, and the forgotten password. */
public class RegisterTest extends AppTest
{
    /**
     * ANNA has no account yet; MARIO is already registered, so using his mail must be refused.
     */
    private static final String ANNA = "anna.bianchi@example.com", MARIO = "mario.rossi@example.com";

    @Test
    public void registerMailsCodeThatActivatesAccount()
    {
        MainActivity a = start();
        click(a, R.id.registerBtn);
        assertTrue(shown(a, R.id.registerLayout));
        type(a, R.id.cognome, "Bianchi");
        type(a, R.id.email, ANNA);
        type(a, R.id.psw, "Corta1");
        type(a, R.id.psw2, "Corta1");
        ((CheckBox) a.findViewById(R.id.privacyChk)).setChecked(true);
        click(a, R.id.registerBtn);
        // The empty name and the six-character "Corta1" are both marked, while the well-formed
        // mail is not.
        assertTrue(outlined(a.findViewById(R.id.name)) && outlined(a.findViewById(R.id.psw)) && !outlined(a.findViewById(R.id.email)));
        assertTrue(dialog().contains("almeno 8 caratteri"));
        type(a, R.id.name, "Anna");
        // Registering with a mail that already has an account is refused by the server with a
        // dialog.
        type(a, R.id.email, MARIO);
        type(a, R.id.psw, "Password9");
        type(a, R.id.psw2, "Password9");
        click(a, R.id.registerBtn);
        waitFor(() -> dialog().contains("Email già registrata"));
        // A misspelled but well-formed mail is accepted and leads to the code screen.
        type(a, R.id.email, "anna.bianci@example.com");
        click(a, R.id.registerBtn);
        waitFor(() -> shown(a, R.id.verifyCodeLayout));
        assertEquals("Verifica codice", ((TextView) a.findViewById(R.id.registerBtn)).getText().toString());
        // back from the code screen, the corrected form is sent again
        a.onBackPressed();
        type(a, R.id.email, ANNA);
        click(a, R.id.registerBtn);
        waitFor(() -> shown(a, R.id.verifyCodeLayout));

        click(a, R.id.btnResendCode);
        waitFor(() -> dialog().contains("inviato un codice"));
        String code = CloudServer.lastCode(ANNA);
        // Five digits leave the sixth box empty, so only c6 is marked.
        code(a, code.substring(0, 5));
        click(a, R.id.registerBtn);
        assertTrue(outlined(a.findViewById(R.id.c6)) && !outlined(a.findViewById(R.id.c1)));
        // Picks a six-digit code that surely differs from the real one, so the server must answer
        // with a wrong-code error.
        code(a, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.registerBtn);
        waitFor(() -> dialog().contains("Codice errato"));
        code(a, code);
        click(a, R.id.registerBtn);
        waitFor(() -> dialog().contains("Account attivato"));
        assertTrue(shown(a, R.id.loginBtn) && shown(a, R.id.registerBtn));
        assertFalse(shown(a, R.id.verifyCodeLayout));
    }

    @Test
    public void privacyLinkOpensShippedPageAndKeepsForm() throws Exception
    {
        // The controller is kept so that the screen can be paused and resumed once the privacy
        // page has opened.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        click(a, R.id.registerBtn);
        type(a, R.id.name, "Anna");
        click(a, R.id.btnReadprivacy);
        WebView web = follow(a, webview.class).findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.html", url);
        try (InputStream in = a.getAssets().open(url.substring(22)))
        {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Informativa sulla privacy"));
        }
        // Going away and back must keep both what was typed and the register layout.
        c.pause().resume();
        assertEquals("Anna", ((TextView) a.findViewById(R.id.name)).getText().toString());
        assertTrue(shown(a, R.id.registerLayout));
    }

    @Test
    public void forgottenPasswordIsChangedWithMailedCode()
    {
        MainActivity a = start();
        click(a, R.id.loginBtn);
        click(a, R.id.btnNewPSW);
        assertTrue(shown(a, R.id.txtInsMail));
        type(a, R.id.emaill, "mario.rossi");
        // A mail with no domain is refused on the device, and the field is marked.
        click(a, R.id.loginBtn);
        assertTrue(outlined(a.findViewById(R.id.emaill)));
        type(a, R.id.emaill, MARIO);
        click(a, R.id.loginBtn);
        waitFor(() -> shown(a, R.id.verifyCodeLayout));
        assertEquals("Conferma", ((TextView) a.findViewById(R.id.loginBtn)).getText().toString());
        code(a, CloudServer.lastCode(MARIO));
        click(a, R.id.loginBtn);
        waitFor(() -> shown(a, R.id.stackNewPassword));
        assertFalse(shown(a, R.id.stackOnlyCode));
        // back from the new-password step, "Invia" asks for a code again
        a.onBackPressed();
        assertEquals("Invia", ((TextView) a.findViewById(R.id.loginBtn)).getText().toString());
        click(a, R.id.loginBtn);
        waitFor(() -> shown(a, R.id.stackOnlyCode));
        code(a, CloudServer.lastCode(MARIO));
        click(a, R.id.loginBtn);
        waitFor(() -> shown(a, R.id.stackNewPassword));
        type(a, R.id.pswnew, "Nuova1234");
        // The two new passwords differ by two swapped digits, so only the repeat field is marked.
        type(a, R.id.pswnew2, "Nuova1243");
        click(a, R.id.loginBtn);
        assertTrue(outlined(a.findViewById(R.id.pswnew2)) && !outlined(a.findViewById(R.id.pswnew)));
        type(a, R.id.pswnew2, "Nuova1234");
        click(a, R.id.loginBtn);
        waitFor(() -> dialog().contains("Password modificata"));
        assertTrue(shown(a, R.id.registerBtn));
        assertFalse(shown(a, R.id.verifyCodeLayout));
        // The changed password is then accepted by a direct login.
        assertEquals("OK", UserController.getInstance(a).loginConnect(MARIO, "Nuova1234"));
    }

    static MainActivity start()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once the start buttons are shown, so callers begin from the screen that
        // offers login and register.
        waitFor(() -> shown(a, R.id.btnContainer));
        return a;
    }

    static void click(Activity a, int id)
    {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String s)
    {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void code(Activity a, String s)
    {
        int[] ids = {R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6};
        // Each box gets one character. Boxes past the end of s are cleared, so for "12345" c1 to
        // c5 hold one digit each and c6 is left empty.
        for (int i = 0; i < 6; i++)
            type(a, ids[i], i < s.length() ? s.substring(i, i + 1) : "");
    }

    /** The texts of the dialog on screen, or "". */
    static String dialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it has been closed; otherwise every text in its
        // window.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v)
    {
        // Buttons are TextViews too, so their labels are collected along with the title and
        // message. Each text is followed by "|", giving for example "Errore|OK|".
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        String s = "";
        // A depth-first walk, so the texts come in the order of the view tree.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
