/*
 * Bound service that tracks client Messengers, added and removed by message, and sends each set
 * value back to every registered client. If it is destroyed while mHasProblem is still 1, meaning
 * no client sent an unregister message, it dumps the current logcat through the NexLogRecorder
 * singleton into a timestamped file under the recorder's log path and shows a toast. The
 * recorder's stopLogging sends that unregister message before unbinding, which is what marks a
 * clean stop.
 */
package com.pelvelia.nexlogger;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class NexLogService extends Service
{
	private final String LOG_TAG = NexLogService.class.getSimpleName();
	private NotificationManager mNM;
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	private int mValue = 0; // Holds last value set by a client.
	/**
	 * Starts at 1 and only an unregister message sets it to 0; onDestroy reads it to decide
	 * whether a crash log is written.
	 */
	private int mHasProblem = 1;
	
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	
	class IncomingHandler extends Handler
	{
		@Override
        public void handleMessage(Message msg)
        {
			switch (msg.what)
			{
				case MSG_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					break;
                		case MSG_UNREGISTER_CLIENT:
                			mClients.remove(msg.replyTo);
                			mHasProblem = 0;
                			break;
                		case MSG_SET_VALUE:
                			mValue = msg.arg1;
                			for(int i = mClients.size() - 1; i >= 0; i--)
                			{
                				try
                				{
                					mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
                				}catch(RemoteException e)
                				{
			                    	// The client is dead.  Remove it from the list; we are going through the list from back to front
			                    	// so this is safe to do inside the loop.
			                    	mClients.remove(i);
			                    }  
                			}
                			break;
				default:
					super.handleMessage(msg);
			}
        }
    }
	
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	@Override
    public void onCreate()
    {
		Log.d(LOG_TAG,"onCreate() is called");
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
	
	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, NexLogService.class.getSimpleName()+" is destroyed");
		
		// For example, if the client process dies without calling stopLogging, no unregister
		// arrives, the flag stays 1 and the log file is written.
		if(mHasProblem == 1)
		{
			BufferedWriter bfWriter = null;
		
			try
			{
				File dir = new File(NexLogRecorder.getInstance().getLogPath());
				dir.mkdirs();
			
				// If the file cannot be opened, bfWriter stays null, so writeRecordedLogToStream
				// returns false and nothing is saved, though logcat is still read.
				bfWriter = new BufferedWriter(new FileWriter(NexLogRecorder.getInstance().getLogPath()+NexLogRecorder.getInstance().getLogFileName()), NexLogRecorder.getInstance().BUFFER_SIZE);
			}catch(IOException ex)
			{
				Log.e(LOG_TAG, ex.getMessage());
			}
			
			// "-d" makes logcat dump the existing buffer and exit, so the read loop in
			// recordWholeLog reaches end of stream instead of blocking.
			NexLogRecorder.getInstance().startLogRecorder("-d");
			NexLogRecorder.getInstance().recordWholeLog();
			
			NexLogRecorder.getInstance().writeRecordedLogToStream(NexLogRecorder.getInstance().getLog(), bfWriter);
			try
			{
				if(bfWriter != null)
					bfWriter.close();
			}catch(IOException ex)
			{
				Log.e(LOG_TAG, ex.getMessage());
			}

			Toast.makeText(this, "Because of sudden crash, NexPlayerEngine has recorded logs for debugging...", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }
}
