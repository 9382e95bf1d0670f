package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.quarara.combiview.model.Sensore;

import org.junit.Test;

import java.util.ArrayList;

import standin.CloudServer;

/** Rules under the devices tab and the notifications: the getsensors reply as SensoriController reads and orders it, and the notification switch. */
public class SensorRulesTest extends AppTest
{
    private static final String MARIO = "mario.rossi@example.com";

    @Test
    public void sensorsParsedOnlineFirstThenByNameIgnoringCase()
    {
        UserController.getInstance(app).addAccount(MARIO, "Password1");
        SensoriController s = SensoriController.getInstance(app);
        CloudServer.setOnline("CB0003", true);
        // addsensor answers 0&OK only for an online sensor that is unowned or already Mario's, so
        // the setOnline above is needed (else OFFLINE); it also makes Mario the owner under the
        // name aula.
        assertEquals("0&OK", s.addSensor("CB0003", "aula"));
        CloudServer.setPremium(MARIO, "31/12/2099", true, false);

        ArrayList<Sensore> l = s.getSensorList();
        assertEquals(3, l.size());
        assertEquals("aula", l.get(0).nome);
        assertEquals("Ingresso", l.get(1).nome);
        assertEquals("Garage", l.get(2).nome);
        assertEquals(2, s.offlineIndex);
        assertEquals("CB0002", l.get(2).matricola_sensore);
        assertTrue(l.get(1).stato && l.get(1).check);
        assertFalse(l.get(2).stato || l.get(2).check);
        assertTrue(UserController.getInstance(app).isPremium);
        assertEquals("aula", PreferenceManager.getDefaultSharedPreferences(app).getString("CB0003_nomeSensore", null));

        // the sensor goes offline: it moves behind the online one
        CloudServer.setOnline("CB0003", false);
        // Refetched, aula sorts before Garage among the offline rows, and offlineIndex drops to 1.
        l = s.getSensorList();
        assertEquals("Ingresso", l.get(0).nome);
        assertEquals("aula", l.get(1).nome);
        assertEquals(1, s.offlineIndex);
    }

    @Test
    public void notificationSwitchGoesOutWithOneRequest()
    {
        UserController.getInstance(app).addAccount(MARIO, "Password1");
        SensoriController s = SensoriController.getInstance(app);
        s.checkNotif = "CB0001&0";
        assertFalse(s.getSensorList().get(0).check);
        assertEquals("", s.checkNotif);
        s.checkNotif = "CB0002&1";
        // Row 0 stays off, so the first switch was stored; this one turns on the offline Garage in
        // row 1.
        assertTrue(s.getSensorList().get(1).check);
        assertFalse(s.getSensorList().get(0).check);
    }
}
