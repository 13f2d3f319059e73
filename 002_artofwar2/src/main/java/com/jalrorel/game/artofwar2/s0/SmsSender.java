package com.jalrorel.game.artofwar2.s0;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;

import com.jalrorel.game.artofwar2.AppCtrl;

import java.util.ArrayList;

/**
 * Registers itself for the sent broadcast of one multipart SMS and counts the part confirmations.
 * result is 0 while waiting, 1 when every part succeeded and 2 after the first failure.
 */
public final class SmsSender extends BroadcastReceiver {
    private static String     sentAction  = "SMS_SENT";
    private volatile         int        result      = 0;
    private volatile         int        pendingParts = 0;

    /**
     * Blocks the calling thread until the send finishes. Never call it on the UI thread, because
     * the broadcasts that end the wait are delivered there. Returns true only if every part
     * reported RESULT_OK.
     */
    public static boolean    sendMultipart(String number, String message) {
        boolean ok =    false;
        try {
            final SmsSender sender = new SmsSender();
            AppCtrl.activity.registerReceiver(sender, new IntentFilter(sentAction));
            // One PendingIntent is shared by all parts, so each part's report arrives as a
            // separate broadcast on the same action.
            final PendingIntent sentPending =   PendingIntent.getBroadcast(AppCtrl.activity, 0, new Intent(sentAction), 0);
            SmsManager manager      =   SmsManager.getDefault();
            ArrayList<String> parts =   manager.divideMessage(message);
            // pendingParts must be set before sending so that early reports count down from the
            // right total.
            sender.pendingParts     =   parts.size();
            ArrayList<PendingIntent> list   =   new ArrayList<PendingIntent>(); 
            for(int i = 0; i < sender.pendingParts; i++) {
                list.add(sentPending);
            }
            manager.sendMultipartTextMessage(number, null, parts, list, null);
            // Wait until every part has been reported as sent, or one has failed
            while (sender.result == 0) {
                SystemClock.sleep(40);
            }
            AppCtrl.activity.unregisterReceiver(sender);
            ok =    sender.result == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  ok;
    }

    @Override
    public final void    onReceive(Context context, Intent intent) {
        synchronized (this) {
            // Counts one successful part. The last one, for example the third of three, takes
            // pendingParts to 0 and sets success.
            if (getResultCode() == Activity.RESULT_OK) {
                pendingParts -=   1;
                if (pendingParts <= 0) {
                    result  =   1;
                }
            } else {
                // Any non-OK part marks the whole send as failed, even when other parts succeed
                // later.
                result  =   2;
            }
        }
    }
}
