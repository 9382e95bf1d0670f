package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.deviceSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A sensor's settings screen, and the rule that lights its save button. */
public class SettingsTest extends SensorScreenTest
{
    /** Home, then the settings button of Ingresso, until its parameters have loaded. */
    private static deviceSettingsActivity open()
    {
        ActivityController<SensorStaActivity> h = home("mario.rossi@example.com", "Password1");
        device(h.get(), "Ingresso").findViewById(R.id.settingsBtn).performClick();
        deviceSettingsActivity s = next(h, deviceSettingsActivity.class).get();
        // The network name is a field of the getparameter reply, so its text appearing marks that
        // the reply has been applied.
        waitFor(() -> "CasaRossi".equals(text(s, R.id.ssid)));
        return s;
    }

    @Test
    public void loadSaveRenameUpdateResetRemove() throws Exception
    {
        deviceSettingsActivity s = open();
        assertEquals("Ingresso CB0001", text(s, R.id.titleText) + " " + text(s, R.id.serial));
        assertEquals("1.0 2.1 3.0", text(s, R.id.hw) + " " + text(s, R.id.fw) + " " + text(s, R.id.sw));
        assertEquals(2, ((Spinner) s.findViewById(R.id.spinner)).getSelectedItemPosition());
        Switch motion = s.findViewById(R.id.switchMotion);
        assertTrue(motion.isChecked());

        motion.setChecked(false);
        s.findViewById(R.id.okbtn).performClick();
        // Save dims again once the sent values become the loaded ones; waiting for that is how the
        // test knows the save went through.
        waitFor(() -> s.findViewById(R.id.okbtn).getAlpha() < 1f);
        // A second screen built from the same intent loads again from the cloud, so an unchecked
        // switch there shows the change was stored on the server, not only in the view.
        deviceSettingsActivity again = Robolectric.buildActivity(deviceSettingsActivity.class, s.getIntent()).setup().get();
        waitFor(() -> "CasaRossi".equals(text(again, R.id.ssid)));
        assertFalse(((Switch) again.findViewById(R.id.switchMotion)).isChecked());

        // rename: the same name in other letters is not sent, a new one is
        View edit = s.findViewById(R.id.edit);
        EditText nome = s.findViewById(R.id.nomeEdit);
        edit.performClick();
        nome.setText("INGRESSO");
        // The latest dialog is taken before the second tap: if it is still the same one
        // afterwards, leaving edit mode with the same name opened nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(nome.isEnabled());
        edit.performClick();
        nome.setText("Porta");
        edit.performClick();
        waitFor(() -> text(s, R.id.titleText).equals("Porta"));

        s.findViewById(R.id.btnUpdateSW).performClick();
        assertEquals("Aggiornamento software 3.2 disponibile", dialogTitle());
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Aggiornamento avviato".equals(dialogTitle()));
        // the firmware button opened nothing before
        s.findViewById(R.id.btnUpdateFW).performClick();
        assertEquals("Aggiornamento firmware 2.2 disponibile", dialogTitle());
        tap(DialogInterface.BUTTON_NEUTRAL);

        s.findViewById(R.id.btnReset).performClick();
        assertEquals("Resettare il sensore?", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        waitFor(s::isFinishing);

        // removing it also drops its clips kept on the phone, but not the recordings' folder
        File dir = new File(app.getExternalFilesDir(null), "CB0001AAA");
        // A clip and a recording under tempRec in the sensor's folder (serial plus AAA), created
        // first so their deletion can be checked.
        File clip = new File(dir, "2025_03_01_10_00_00.mp4"), rec = new File(dir, "tempRec/Ingresso live 01_03_2025_10_00_00.mp4");
        rec.getParentFile().mkdirs();
        assertTrue(clip.createNewFile() && rec.createNewFile());
        // Removal goes through again, the second screen, because s has finished after the reset.
        again.findViewById(R.id.btnRemove).performClick();
        assertEquals("Rimuovere il sensore dall'account?", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        waitFor(again::isFinishing);
        assertFalse(clip.exists() || rec.exists());
        assertTrue(rec.getParentFile().exists());
    }

    @Test
    public void saveLightsOnlyWhileSomethingDiffers()
    {
        deviceSettingsActivity s = open();
        View ok = s.findViewById(R.id.okbtn);
        Switch walk = s.findViewById(R.id.switchWalk), privacy = s.findViewById(R.id.switchPrivacy);
        Spinner sens = s.findViewById(R.id.spinner);
        // 0.3 is the dimmed alpha, since nothing differs right after loading. Each change below is
        // followed by its undo, which must dim the button again, so the button compares with the
        // loaded values rather than noting that something was touched.
        assertEquals(.3f, ok.getAlpha(), 0);
        walk.toggle();
        assertEquals(1f, ok.getAlpha(), 0);
        walk.toggle();
        assertEquals(.3f, ok.getAlpha(), 0);
        // select idles the main looper so the spinner reports as on a phone; 3 differs from the
        // loaded position 2 checked in the other test.
        select(sens, 3);
        assertEquals(1f, ok.getAlpha(), 0);
        select(sens, 2);
        assertEquals(.3f, ok.getAlpha(), 0);
        // nc differs from the loaded choice and na restores it.
        s.findViewById(R.id.nc).performClick();
        assertEquals(1f, ok.getAlpha(), 0);
        s.findViewById(R.id.na).performClick();
        assertEquals(.3f, ok.getAlpha(), 0);
        privacy.toggle();
        // Turning privacy on also shows the stackVall group.
        assertTrue(shown(s, R.id.stackVall));
        assertEquals(1f, ok.getAlpha(), 0);
        privacy.toggle();
        assertEquals(.3f, ok.getAlpha(), 0);

        // nothing differs: tapping save sends nothing
        Dialog before = ShadowDialog.getLatestDialog();
        // No new dialog after the tap is how the test sees that nothing was sent.
        ok.performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
