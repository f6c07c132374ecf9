/*
 * Runs PnsService.run on its own thread and logs start and end; the thread ends, and isAlive turns
 * false, when run returns.
 */
package cn.com.gf.cordova.gfpush.pns;

import cn.com.gf.cordova.gfpush.common.PluginLog;

class GfPushThread extends Thread {

	static final String TAG = "GfPushThread" ;

    PnsService mPnsService ;
    public GfPushThread(PnsService pnsService) {
        mPnsService = pnsService ;
    }
   
    public void run() {
        PluginLog.d(TAG,"start");
        mPnsService.run();
        PluginLog.d(TAG, "end");
    }

}
