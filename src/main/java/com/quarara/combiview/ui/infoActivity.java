/*
 * Fills the info screen with the app label and with a version line built from the info_versione
 * string and the package's versionName.
 */
package com.quarara.combiview.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;

/**
 * Info screen: the app's name and version, read from the PackageManager.
 */
public class infoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView nome = findViewById(R.id.appName);
        TextView versione = findViewById(R.id.appVersion);
        PackageManager pm = getPackageManager();
        nome.setText(getApplicationInfo().loadLabel(pm));
        try {
            String v = pm.getPackageInfo(getPackageName(), 0).versionName;
            // versionName is passed as the format argument of info_versione.
            versione.setText(getString(R.string.info_versione, v));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version view keeps the text it has in the
            // layout.
            e.printStackTrace();
        }
    }
}
