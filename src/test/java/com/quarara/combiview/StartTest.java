/*
 * Checks that the manifest's launcher entry opens MainActivity and that, once its buttons appear,
 * the screen offers login and register with both forms still hidden.
 */
package com.quarara.combiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.quarara.combiview.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The manifest's launcher activity shows the first screen. */
public class StartTest extends AppTest
{
    @Test
    public void firstScreenOffersLoginAndRegister()
    {
        // Resolving the launcher intent through the package manager reads the manifest, so moving
        // the launcher to another activity fails here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitFor(() -> shown(a, R.id.btnContainer));
        assertTrue(shown(a, R.id.combiView));
        assertEquals("Accedi", ((Button) a.findViewById(R.id.loginBtn)).getText().toString());
        assertEquals("Crea account", ((Button) a.findViewById(R.id.registerBtn)).getText().toString());
        assertFalse(shown(a, R.id.loginLayout));
        assertFalse(shown(a, R.id.registerLayout));
    }
}
