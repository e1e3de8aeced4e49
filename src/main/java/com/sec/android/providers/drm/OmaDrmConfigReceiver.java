/*
 * Retargets each received broadcast intent at OmaDrmConfigService and starts that service with it.
 * onReceive passes the intent to onReceiveWithPrivilege, which sets the component and calls
 * beginStartingService, where the start call runs under a static lock.
 */
package com.sec.android.providers.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OmaDrmConfigReceiver extends BroadcastReceiver {

    static final Object mStartingServiceSync = new Object();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("SISODRM", "OmaDrmConfigReceiver : onReceive");
        onReceiveWithPrivilege(context,intent,false);
    }


      protected void onReceiveWithPrivilege(
       Context context, Intent intent, boolean privileged) {
       Log.i("SISODRM", "OmaDrmConfigReceiver : onReceiveWithPrivilege");
       // setClass replaces any component on the incoming intent, so the service gets the
       // broadcast's action and extras.
       intent.setClass(context, OmaDrmConfigService.class);

       beginStartingService(context, intent);
     }

     public static void beginStartingService(Context context, Intent intent) {
       Log.i("SISODRM", "OmaDrmConfigReceiver : beginStartingService");
        synchronized (mStartingServiceSync) {
          System.out.println("start Service");
          context.startService(intent);
        }
     }


}
