package de.dorvolix.dominik.metagermaps;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class OnAppKilled extends Service {
    // This Service gets started with the App so that it is
    // notified when the task gets removed.
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Unused callback for Binding
        return null;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed, the notifications are cancelled
        // and the temporary directory is deleted
        System.out.println("Killed");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
        nm.cancel(2);
        File tmpDir = new File(getApplicationContext().getExternalFilesDir(null), "tmp");
        if(tmpDir.exists() && tmpDir.isDirectory())
            try {
                FileUtils.deleteDirectory(tmpDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
