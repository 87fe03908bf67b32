/*
 * Starts DownloadService from onCreate, after the base setup, whenever the service's static
 * running flag is false; subclasses get this by calling through to super.onCreate.
 */
package com.daltano.wdm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.daltano.wdm.service.DownloadService;

@SuppressLint("Registered")
class ServiceStarterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DownloadService.running)
            startService(new Intent(this, DownloadService.class));
    }
}
