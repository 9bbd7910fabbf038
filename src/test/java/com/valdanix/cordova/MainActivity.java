// The Cordova app that hosts the plugin: the activity that a Cordova app generates. Cordova loads
// res/xml/config.xml, and so the DragDrop feature, and the start page.
package com.valdanix.cordova;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    CordovaWebView webView() {
        return appView;
    }

}
