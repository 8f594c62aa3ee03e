package com.pelvelia.nexlogger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Vector;

/**
 * Process-wide logcat recorder, obtained through getInstance(), that also installs itself as the
 * default uncaught-exception handler so a crash dumps logcat to a file.
 */
public class NexLogRecorder implements Thread.UncaughtExceptionHandler
{
	public enum LOG_LEVEL
	{
		V,
		D,
		I,
		W,
		E
	}

	//########## Log object Singleton ##########
	private final String LOG_TAG = NexLogRecorder.class.getSimpleName();
	/**
	 * Every dump file is written under this fixed directory; NexLogService reads it through
	 * getLogPath() so both writers use the same place.
	 */
	private final String LOG_PATH = "/sdcard/Android/data/NexPlayer/";
	private final String LOGCAT_CMD = "logcat";
	private final String SPACE = " ";
	private final String NEW_LINE = "\n";
	private static NexLogRecorder obj = null;
	
	private Context mContext = null;
	public void setContext(Context con)
	{
		mContext = con;
	}	
	
	private NexLogRecorder()
	{
		mLog = new StringBuilder();
	}
	
	/**
	 * Lazy creation without synchronization; two threads calling this at the same time could each
	 * build an instance.
	 */
	public static NexLogRecorder getInstance()
	{
		if(obj == null)
		{
			obj = new NexLogRecorder();
			return obj;
		}

		else
			return obj;
	}
	
	/**
	 * Builds a name from the current local time with unpadded fields, e.g. 2024, month 3, day 5,
	 * 14:07:09 gives "NexLog_2024-3-5-14h7m9s.txt". Two dumps in the same second get the same name
	 * and the second overwrites the first.
	 */
	public String getLogFileName()
	{
		String extension = ".txt";
		String fileName = new String();
		
		fileName = fileName.concat("NexLog_");
		Calendar oCalendar = Calendar.getInstance();
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.YEAR)));
		fileName = fileName.concat("-");
		// Calendar.MONTH is zero-based, so January is 0 and needs the +1.
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.MONTH)+1));
		fileName = fileName.concat("-");
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.DAY_OF_MONTH)));
		fileName = fileName.concat("-");
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.HOUR_OF_DAY)));
		fileName = fileName.concat("h");
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.MINUTE)));
		fileName = fileName.concat("m");
		fileName = fileName.concat(String.valueOf(oCalendar.get(Calendar.SECOND)));
		fileName = fileName.concat("s");
		fileName = fileName.concat(extension);
		
		return fileName;
	}
	
	//########## Uncaught Exception ##########
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	
	/**
	 * Unregisters from the service first so that NexLogService.onDestroy does not write a second
	 * dump. Then it writes a one-shot logcat dump plus the stack trace, and hands the crash on to
	 * the previous handler.
	 */
	public void uncaughtException(Thread t, Throwable e)
	{
		BufferedWriter bfWriter = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		stopLogging();
		
		try
		{
			File dir = new File(LOG_PATH);
			dir.mkdirs();

			// If this throws, bfWriter stays null. The write below then fails inside its own catch
			// and only logs.
			bfWriter = new BufferedWriter(new FileWriter(LOG_PATH+getLogFileName()));
		}catch(IOException ex)
		{
			Log.e(LOG_TAG, ex.getMessage());
		}
		
		// "-d" makes logcat print what is buffered and exit, so recordWholeLog reaches end of
		// stream instead of blocking forever.
		startLogRecorder("-d");
		recordWholeLog();
		
		mLog.append("**************************** Exception **************************"+NEW_LINE);
		e.printStackTrace(pw);
		mLog.append(sw.toString());
		
		writeRecordedLogToStream(mLog, bfWriter);
		try
		{
			if(bfWriter != null)
				bfWriter.close();
		}catch(IOException ex)
		{
			Log.e(LOG_TAG, ex.getMessage());
		}
		
		// Without a context, or on a thread with no message loop, the toast throws; the crash is
		// still handed on to the previous handler.
		try
		{
			Toast.makeText(mContext, "Because of sudden crash, NexPlayerEngine has recorded logs for debugging...", Toast.LENGTH_LONG).show();
		}catch(RuntimeException ex)
		{
			Log.e(LOG_TAG, "Could not show the crash toast", ex);
		}
		
		if(mDefaultUEH != null)
			mDefaultUEH.uncaughtException(t, e);
		
		t.getThreadGroup().destroy();
	}
	
	//########## Log Recorder ##########
	public final int BUFFER_SIZE = 80000;

	
	private StringBuilder mLog;
	private BufferedReader mBufferedReader;
	private Process mProcess;

	
	/**
	 * Replaces mBufferedReader with the output of a new logcat process, ending the one before. If
	 * the command fails, process is null and the NullPointerException is caught here, so the method
	 * returns false.
	 */
	public boolean startLogRecorder(String option)
	{
		Process process = null;
		
		if(mProcess != null)
			mProcess.destroy();
		process = runLogcatCmd(option);
		mProcess = process;
		
		try
		{
			mBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), BUFFER_SIZE);
		}catch(Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
		
		Log.e(LOG_TAG, "startLogRecorder() success!");
		return true;
	}
	
	public String getLogPath()
	{
		return LOG_PATH;
	}
	
	/**
	 * The check against this keeps a repeated call from saving itself as the previous handler,
	 * which would make the crash path call itself.
	 */
	public void startLogging(Context con)
	{
		// Keep the previous handler so crashes are still passed on after logging
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if(previous != this)
			mDefaultUEH = previous;
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		setContext(con);
		
		// The service binding is made here; doBindService only sets the flag that lets stopLogging
		// later unbind.
		con.bindService(new Intent(con, NexLogService.class), getInstance().mConnection, Context.BIND_AUTO_CREATE);
		Log.d(LOG_TAG, "binding to NexLogService");
		
		doBindService();
	}

	
	/**
	 * A LogFilter made with the public constructor is a container of rules. Each rule is a private
	 * LogFilter holding a level and a tag, and the rules themselves have no vector.
	 */
	public static class LogFilter
	{
		private LOG_LEVEL mLogLevel;
		private String mLogTag;
		private Vector<LogFilter> mFilterVector;
		
		public LogFilter()
		{
			mFilterVector = new Vector<LogFilter>();
		}
		
		private LogFilter(LOG_LEVEL l, String t)
		{
			mLogLevel = l;
			mLogTag = t;
		}
		
		public void registerFilter(LOG_LEVEL l, String t)
		{
			mFilterVector.add(new LogFilter(l,t));
		}
		
		private Vector<LogFilter> getRegisteredFilter()
		{
			return mFilterVector;
		}
		
		private LOG_LEVEL getLogLevel()
		{
			return this.mLogLevel;
		}
		
		private String getLogTag()
		{
			return this.mLogTag;
		}
	}

	
	/**
	 * Reads and throws away lines until one contains "LEVEL/TAG", e.g. "E/NexPlayer", for any
	 * registered rule. It returns null at end of stream or on a read error, and blocks while
	 * logcat is still streaming.
	 */
	public String getFilteredOneLineOfLog(LogFilter l)
	{
		String temp;
		
		while((temp=getOneLineOfLog()) != null)
		{
			for(LogFilter f : l.getRegisteredFilter())
			{
				// Plain substring test, so tag "Nex" also matches "E/NexLogService", and the text
				// may occur anywhere in the line.
				if(temp.contains(f.getLogLevel()+"/"+f.getLogTag()))
					return temp;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns at most num lines and stops early at end of stream; num <= 0 gives an empty vector.
	 */
	public Vector<String> getGivenNumberOfFilteredLogLine(LogFilter l, int num)
	{
		String temp;
		Vector<String> lines = new Vector<String>();
		
		for(int i=0; i<num; i++)
		{
			temp = getFilteredOneLineOfLog(l);
			
			if(temp == null)
				break;
			
			lines.add(temp);
		}
		
		return lines;
	}
	
	/**
	 * Any error, including a null reader before startLogRecorder, is reported as null, the same as
	 * end of stream.
	 */
	public String getOneLineOfLog()
	{
		try
		{
			return mBufferedReader.readLine();
		}catch(Exception e)
		{
			return null;
		}
	}
	
	public Vector<String> getGivenNumberOfLogLine(int num)
	{
		String temp;
		Vector<String> lines = new Vector<String>();
		
		for(int i=0; i<num; i++)
		{
			temp = getOneLineOfLog();
			
			if(temp == null)
				break;
			
			lines.add(temp);
		}
		
		return lines;
	}

	
	/**
	 * Returns false on any failure, including a null writer. The writer is flushed and left open
	 * for the caller.
	 */
	public boolean writeRecordedLogToStream(StringBuilder strBuilder, BufferedWriter bWriter)
	{		
		try
		{
			bWriter.write(strBuilder.toString());
			bWriter.flush();
		}catch(Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears the buffer and then reads until end of stream. It only finishes when the logcat
	 * process exits, as with "-d".
	 */
	public void recordWholeLog()
	{
		String line = null;
		
		if(mLog != null)
			mLog.delete(0, mLog.length());
		
		try
		{
			while((line=mBufferedReader.readLine()) != null)
			{
				mLog.append(line+"\n");
			}
			
			Log.d(LOG_TAG, "Logging whole logcat log finished");
			
		}catch(Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	public void recordWholeLogFilteredBy(LogFilter l)
	{
		String line = null;
		
		if(mLog != null)
			mLog.delete(0, mLog.length());
		
		try
		{
			while((line=getFilteredOneLineOfLog(l)) != null)
			{
				mLog.append(line+"\n");
			}
			
		}catch(Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	

	
	public StringBuilder getLog()
	{
		return mLog;
	}
	
	/**
	 * Returns true once "logcat -c" has run; false if it could not be started.
	 */
	public boolean cleanLog()
	{
		mLog.delete(0, mLog.length());
		
		Process process = runLogcatCmd("-c");
		if(process != null)
		{
			try
			{
				process.waitFor();
			}catch(InterruptedException e)
			{
				Log.e(LOG_TAG, "Interrupted while waiting for logcat -c", e);
			}
			return true;
		}
		else
			return false;
	}
	
	private Process runLogcatCmd(String options)
	{
		Process process = null;
		
		try
		{
			if(options != null)
				process = Runtime.getRuntime().exec(LOGCAT_CMD+SPACE+options);
			else
				process = Runtime.getRuntime().exec(LOGCAT_CMD);
		}catch(IOException e)
		{
			Log.e(LOG_TAG, e.getMessage());
			return null;
		}
		
		return process;
	}

	
	//########## IPC ##########
	/** Messenger for communicating with service. */
    private Messenger mService = null;
    /** Flag indicating whether we have called bind on the service. */
    private boolean mIsBound;
    
    private final int DUMMY_VALUE = 1;
    
    /**
     * Takes messages coming back from NexLogService; MSG_SET_VALUE replies are received and
     * ignored.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case NexLogService.MSG_SET_VALUE:
                	//Dummy Code
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Class for interacting with the main interface of the service.
     */
    public ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);

            try
            {
            	Message msg = Message.obtain(null, NexLogService.MSG_REGISTER_CLIENT);
            	msg.replyTo = mMessenger;
            	mService.send(msg);

            	// Give it some value as an example.
            	msg = Message.obtain(null, NexLogService.MSG_SET_VALUE, DUMMY_VALUE, 0);
            	mService.send(msg);
            	
            }catch (RemoteException e)
            {
            	Log.e(LOG_TAG, e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    public void doBindService()
    {        
        mIsBound = true;
    }
    
    /**
     * Sends MSG_UNREGISTER_CLIENT before unbinding. The service treats that message as a clean
     * stop and skips its dump in onDestroy.
     */
    public void stopLogging()
    {
        if (mIsBound)
        {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null)
            {
                try
                {
                    Message msg = Message.obtain(null, NexLogService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }catch (RemoteException e)
                {
                    // There is nothing special we need to do if the service has crashed.
                	Log.d(LOG_TAG, "Service has already been disconnected");
                }
            }
            
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
