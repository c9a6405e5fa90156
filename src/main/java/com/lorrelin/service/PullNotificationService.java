/*
 * Defines a Service with no work of its own; onBind returns null, so binding yields no interface.
 */
package com.lorrelin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PullNotificationService extends Service {
    public PullNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
