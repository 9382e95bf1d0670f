package com.quarara.combiview.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarara.combiview.R;

/**
 * Privacy notice, read from the page that ships in the app's assets.
 */
public class webview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebView web = findViewById(R.id.webview);
        web.loadUrl("file:///android_asset/privacy.html");
    }
}
