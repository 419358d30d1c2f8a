/*
 * Polls connectivity on a background thread every five seconds and passes each result to send as a
 * Message whose what is CHECK_OK or CHECK_KO.
 */
package it.torvaren.android.hkhealth.core.util.services;

import android.os.Message;
import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;

/**
 * The Class ConnectionCheckService.
 */
public class ConnectionCheckService extends AbstractService
{
    public static final int CHECK_OK = 2;

    public static final int CHECK_KO = 3;

    // timeout in millisecondi
    private static int TIMEOUT = 5000;

    /**
     * Created anew by each onStartService; onStopService interrupts it.
     */
    private Thread thread;

    @Override
    public void onStartService()
    {
        thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        boolean isConnected = Utility.CheckInternet(ConnectionCheckService.this.getBaseContext());
                        Message msg = new Message();
                        if (isConnected)
                        {
                            msg.what = CHECK_OK;
                        }
                        else
                        {
                            msg.what = CHECK_KO;
                        }
                        send(msg);
                        // An interrupt from onStopService makes this sleep throw
                        // InterruptedException, and the catch below ends the thread.
                        sleep(TIMEOUT);
                    }
                }
                catch (Exception e)
                {
                    // Any exception, that interrupt included, ends the polling and is only logged.
                    Utility.writeLog(Log.ERROR, e.getMessage());
                }
            }
        };
        thread.start();
    }

    @Override
    public void onStopService()
    {
        // the polling ends at its next sleep
        thread.interrupt();
    }

    @Override
    public void onReceiveMessage(Message msg)
    {

    }
}
