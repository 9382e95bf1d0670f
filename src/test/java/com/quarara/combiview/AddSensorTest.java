/*
 * Robolectric tests of adding a sensor over Bluetooth and of resetting one. Before each test the
 * Bluetooth permissions are granted and the shadow adapter is enabled. A SensorDevice advertises
 * on that adapter once a scan starts; the tests tap its row, fill the Wi-Fi dialog, and check what
 * the sensor recorded in its wifi array. Per the asserts, that array holds network, password, IP,
 * gateway and mask, in that order. The app works on worker threads and timers, so until() lets
 * both real time and looper time pass while polling.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.ui.MainActivity;
import com.quarara.combiview.ui.SensorStaActivity;
import com.quarara.combiview.ui.addDeviceActivity;
import com.quarara.combiview.ui.deviceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.SensorDevice;

/** Add a sensor over Bluetooth (stand-in sensor), and reset a sensor's Wi-Fi. */
public class AddSensorTest extends AppTest
{
    private static final String MARIO = "mario.rossi@example.com";
    /**
     * Shared with advertise(), so the sensors are seen by the app's scans.
     */
    private BluetoothAdapter adapter;

    @Before
    public void bluetooth()
    {
        // Without these runtime permissions, the scan and the connection would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void addsSensorFromAccountTab() throws Exception
    {
        UserController.getInstance(app).addAccount(MARIO, "Password1");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until MainActivity has started its next activity, which is then built as the home
        // screen.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        ActivityController<SensorStaActivity> home = Robolectric.buildActivity(SensorStaActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        SensorStaActivity sta = home.get();
        sta.findViewById(R.id.navigation_account).performClick();
        until(() -> shown(sta, R.id.btnAddDevice));
        sta.findViewById(R.id.btnAddDevice).performClick();
        // The home screen is paused while the add screen is in front, and resumed later before its
        // list is read.
        home.pause();
        addDeviceActivity a = follow(sta, addDeviceActivity.class);

        // an open network (its password field hidden) is saved with no password
        SensorDevice sensore = new SensorDevice("CB0003", "CasaRossi|85|segreta12", "Ospiti|50|");
        Dialog wifi = wifiDialog(a, sensore, "CB0003");
        // Both networks the sensor sees are offered.
        assertEquals(2, ((ListView) wifi.findViewById(R.id.lvwifi)).getCount());
        form(wifi, 1, "", "");
        assertFalse(wifi.findViewById(R.id.pswtxtLayout).isShown());
        // With no sensor name, the name field shakes and nothing reaches the sensor, so wifi[0]
        // stays empty.
        wifi.findViewById(R.id.confirmbtn).performClick();
        assertNotNull(wifi.findViewById(R.id.sensorText).getAnimation());
        assertEquals("", sensore.wifi[0]);

        form(wifi, 1, "", "Soggiorno");
        ((Spinner) wifi.findViewById(R.id.spinner)).setSelection(3);
        ((Switch) wifi.findViewById(R.id.switchWalk)).setChecked(false);
        // Spinner position 3 and the walk switch turned off are checked again later on the
        // settings screen.
        wifi.findViewById(R.id.confirmbtn).performClick();
        until(() -> "Configurazione completata".equals(title(ShadowDialog.getLatestDialog())));
        // DHCP leaves the three address fields empty, and the open network leaves the password
        // empty.
        assertArrayEquals(new String[]{"Ospiti", "", "", "", ""}, sensore.wifi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the posted finish of the add screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        home.resume();
        ListView list = sta.findViewById(R.id.deviceList);
        // Once reloaded, the home list shows three sensors, and the new one must be among them.
        until(() -> list != null && list.getChildCount() == 3);
        String nomi = "";
        for (int i = 0; i < 3; i++)
            nomi += ((TextView) list.getChildAt(i).findViewById(R.id.titleDevice)).getText() + ";";
        assertTrue(nomi, nomi.contains("Soggiorno;"));

        // its settings screen shows the network and the settings chosen while adding it
        row(sta, "Soggiorno").findViewById(R.id.settingsBtn).performClick();
        // The settings screen reads the saved sensor back: network, spinner position and switch.
        deviceSettingsActivity s = follow(sta, deviceSettingsActivity.class);
        until(() -> "Ospiti".equals(((TextView) s.findViewById(R.id.ssid)).getText().toString()));
        assertEquals(3, ((Spinner) s.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertFalse(((Switch) s.findViewById(R.id.switchWalk)).isChecked());
    }

    @Test
    public void staticIpAndWrongWifiPassword() throws Exception
    {
        UserController.getInstance(app).addAccount(MARIO, "Password1");
        addDeviceActivity a = Robolectric.buildActivity(addDeviceActivity.class).setup().get();
        // One password-protected network; the preset wifi array gives the form a stored IP and
        // gateway with an empty mask.
        SensorDevice sensore = new SensorDevice("CB0003", "CasaRossi|85|segreta12");
        // the list's end carries a stored address with an empty mask
        sensore.wifi = new String[]{"", "", "192.168.1.50", "192.168.1.1", ""};
        Dialog wifi = wifiDialog(a, sensore, "CB0003");
        form(wifi, 0, "", "Soggiorno");
        ((Switch) wifi.findViewById(R.id.switchDHCP)).setChecked(false);
        // Turning DHCP off shows the static fields, prefilled from the sensor's record.
        assertTrue(wifi.findViewById(R.id.dhcplayout).isShown());
        assertEquals("192.168.1.1", ((TextView) wifi.findViewById(R.id.gatewaytxt)).getText().toString());
        ((TextView) wifi.findViewById(R.id.gatewaytxt)).setText("");
        ((TextView) wifi.findViewById(R.id.iptxt)).setText("192.168.1.");
        ((TextView) wifi.findViewById(R.id.masktxt)).setText("255.255.255.0");
        // Password empty, IP incomplete and gateway empty: those three fields shake, the valid
        // mask does not, and nothing is sent.
        wifi.findViewById(R.id.confirmbtn).performClick();
        // a network with a password still needs one
        assertNotNull(wifi.findViewById(R.id.pswtxtLayout).getAnimation());
        assertNotNull(wifi.findViewById(R.id.iptxt).getAnimation());
        assertNotNull(wifi.findViewById(R.id.gatewaytxt).getAnimation());
        assertNull(wifi.findViewById(R.id.masktxt).getAnimation());
        assertEquals("", sensore.wifi[0]);

        // wrong network password: told so, the form comes back for another try
        ((TextView) wifi.findViewById(R.id.pswtxt)).setText("sbagliata");
        ((TextView) wifi.findViewById(R.id.iptxt)).setText("192.168.1.50");
        ((TextView) wifi.findViewById(R.id.gatewaytxt)).setText("192.168.1.1");
        // The fields are now valid but the password is wrong, so the sensor rejects it.
        wifi.findViewById(R.id.confirmbtn).performClick();
        until(() -> "Password della rete Wi-Fi errata".equals(title(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().dismiss();
        // After the error the form is shown again, and the sensor has stored nothing.
        assertTrue(wifi.findViewById(R.id.layset).isShown());
        assertEquals("", sensore.wifi[0]);

        ((TextView) wifi.findViewById(R.id.pswtxt)).setText("segreta12");
        wifi.findViewById(R.id.confirmbtn).performClick();
        until(() -> "Configurazione completata".equals(title(ShadowDialog.getLatestDialog())));
        // The full record, including the static addresses.
        assertArrayEquals(new String[]{"CasaRossi", "segreta12", "192.168.1.50", "192.168.1.1", "255.255.255.0"}, sensore.wifi);
    }

    @Test
    public void otherOwnersSensorAndWifiReset() throws Exception
    {
        UserController.getInstance(app).addAccount(MARIO, "Password1");
        ActivityController<addDeviceActivity> c = Robolectric.buildActivity(addDeviceActivity.class).setup();
        addDeviceActivity a = c.get();
        // A sensor that belongs to another account, which the add screen refuses with a dialog.
        SensorDevice altrui = new SensorDevice("CB0004", "UfficioVerdi|70|x");
        a.findViewById(R.id.btnSearch).performClick();
        altrui.advertise(adapter);
        row(a, "CB0004").findViewById(R.id.mainLayout).performClick();
        // Waits for the alertdialog_confirm dialog, recognised by its okbtn.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okbtn) != null);
        assertEquals("Il sensore è associato a un altro account",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        SensorDevice sensore = new SensorDevice("CB0003", "CasaRossi|85|segreta12");
        // A configured sensor whose reset must clear all five fields.
        sensore.wifi = new String[]{"CasaRossi", "segreta12", "", "", ""};
        a.findViewById(R.id.btnSearch).performClick();
        sensore.advertise(adapter);
        row(a, "CB0003").findViewById(R.id.btnreset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast signals that the reset is done, after which the sensor's record is blank.
        until(() -> "Reset del sensore eseguito".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[]{"", "", "", "", ""}, sensore.wifi);

        // the Bluetooth state receiver goes with the screen
        c.pause().resume().pause().stop().destroy();
        // After destroy, no receiver for ACTION_STATE_CHANGED is left registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }

    /** Scans, taps the sensor's row and waits for the Wi-Fi dialog with the networks it sees. */
    private Dialog wifiDialog(addDeviceActivity a, SensorDevice s, String serial) throws Exception
    {
        // The scan starts before the sensor advertises, so a running scan finds it.
        a.findViewById(R.id.btnSearch).performClick();
        s.advertise(adapter);
        row(a, serial).findViewById(R.id.mainLayout).performClick();
        // The dialog that holds lvwifi is the Wi-Fi form.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvwifi) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The row of the device list (scan results, or the home screen's sensors) whose title is that serial or name. */
    private static View row(Activity a, String title)
    {
        // One second of looper time lets the list lay out its rows, since getChildAt only sees
        // rows that are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = a.findViewById(R.id.deviceList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.titleDevice)).getText().toString()))
                return list.getChildAt(i);
        // A missing row fails the test and names its title.
        throw new AssertionError(title + " not listed");
    }

    private static void form(Dialog wifi, int rete, String password, String nome)
    {
        ListView reti = wifi.findViewById(R.id.lvwifi);
        // When the list is hidden, no network is tapped and the earlier choice stands.
        if (reti.isShown())
            reti.performItemClick(reti.getChildAt(rete), rete, 0);
        ((TextView) wifi.findViewById(R.id.pswtxt)).setText(password);
        ((TextView) wifi.findViewById(R.id.sensorText)).setText(nome);
    }

    /** The app writes from worker threads and retries on timers: real and simulated time both pass. */
    private static void until(BooleanSupplier cond) throws InterruptedException
    {
        // Allows twenty seconds of real time before failing.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The sleep lets worker threads progress, and idleFor advances 50 ms of looper time so
            // posted messages and timers fire.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
