package com.garvadex.jarvis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Starts standby after the device boots when autoStart is on. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !new Prefs(ctx).autoStart()) return;
        ContextCompat.startForegroundService(ctx, new Intent(ctx, JarvisService.class)
                .setAction("com.garvadex.jarvis.START"));
    }
}
