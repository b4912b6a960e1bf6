/*
 * On any broadcast, starts SensorCollectDataService with the display-alarm action; nothing in the
 * received intent is read, including REQUEST_CODE.
 */
package com.belvalix.SenseIDStudy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SensorReadingAlarmFrequency extends BroadcastReceiver {

    public static final int REQUEST_CODE = 123450;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i1 = new Intent(context, SensorCollectDataService.class);
        i1.setAction("com.vasco.contextauthenticator.action.displayalarm");
        context.startService(i1);
    }

}
