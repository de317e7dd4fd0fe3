package com.zenrilio.securitysystems;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from res/xml/config.xml by CordovaActivity
        loadUrl(launchUrl);
    }
}
