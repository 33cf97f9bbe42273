/*
 * Shows the HTML page from the "statement" extra in a WebView that is built in code and set as the
 * whole content view, with no layout file.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ClaimWebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        // the statement is a whole HTML page holding the claim status table
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("statement"), "text/html", "UTF-8", null);
    }
}
