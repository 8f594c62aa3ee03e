/*
 * Tests the log recorder and its service together under Robolectric, with the test doing Android's
 * part: building, binding and destroying the service and running the main looper. Each test
 * snapshots the dump directory, the default uncaught-exception handler and the log before acting.
 * It then checks the dump files, toasts and messages that result. Dump files are found by diffing
 * directory listings against the snapshot, and every file found that way is deleted in tearDown.
 * Log-reading tests clear the log first and restart the reader before each read.
 */
package com.pelvelia.nexlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs of NexLogRecorder and NexLogService, joined as an app joins them; the test plays
 * Android's part (building, binding and destroying the service, running the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public class NexLogRecorderTest
{
	/**
	 * The path is the LOGCAT_BUFFER environment variable plus ".mark"; if the variable is unset,
	 * string concatenation gives "null.mark".
	 */
	private static final File MARK = new File(System.getenv("LOGCAT_BUFFER") + ".mark");

	/**
	 * The recorder is shared across test methods through getInstance(), so tests that read the log
	 * clear it first rather than rely on a fresh object.
	 */
	private final NexLogRecorder recorder = NexLogRecorder.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dumpDir = new File(recorder.getLogPath());
	private Thread.UncaughtExceptionHandler savedHandler;
	private Set<String> dumpsBefore;
	private final List<File> dumpsMade = new ArrayList<File>();

	@Before
	public void setUp()
	{
		// startLogging installs the recorder as the default handler, and one test installs its
		// own, so the original is kept here and restored after each test.
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Taken before the test acts, so later listings can tell which dump files this test
		// produced.
		dumpsBefore = new HashSet<String>(listDumps());
	}

	@After
	public void tearDown()
	{
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
		// Called only for its side effect: dumps the test never asked for are still added to
		// dumpsMade and deleted.
		newDumps();
		for(File f : dumpsMade)
			f.delete();
	}

	private List<String> listDumps()
	{
		String[] names = dumpDir.list();
		// File.list() returns null when the directory is missing or unreadable, which is treated
		// as having no dumps.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	/** Dump files written since the test began; each is deleted after the test. */
	private List<File> newDumps()
	{
		List<File> made = new ArrayList<File>();
		for(String name : listDumps())
		{
			// Files are matched by name, so a dump that overwrites a file already present before
			// the test is not counted.
			if(!dumpsBefore.contains(name))
				made.add(new File(dumpDir, name));
		}
		// A file can be added twice across calls; deleting it the second time just returns false.
		dumpsMade.addAll(made);
		return made;
	}

	/** Clears the log; cleanLog() waits for "logcat -c", so its mark is there once it returns. */
	private void cleanLogAndCheckMark() throws Exception
	{
		// Deleted first so that the existence check proves this cleanLog() call created the mark.
		MARK.delete();
		assertTrue(recorder.cleanLog());
		assertTrue("logcat -c left no mark", MARK.exists());
	}

	/** Builds the service and lets bindService hand out its binder, as Android would. */
	private ServiceController<NexLogService> serviceForBinding()
	{
		Intent intent = new Intent(app, NexLogService.class);
		ServiceController<NexLogService> controller = Robolectric.buildService(NexLogService.class, intent).create();
		// Without this mapping, Robolectric's bindService hands out no binder; with it, the
		// connection is given the service's real onBind binder once the main looper runs.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, NexLogService.class), controller.get().onBind(intent));
		return controller;
	}

	private static void idleMainLooper()
	{
		// Runs the queued main-looper work, such as service-connection callbacks and handler
		// messages.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceDumpsOnlyWhenDestroyedWithoutCleanStop() throws Exception
	{
		// First half: the service is destroyed while still bound, with no stopLogging(), which
		// must yield exactly one dump.
		ServiceController<NexLogService> crashed = serviceForBinding();
		recorder.startLogging(app);
		idleMainLooper();
		assertSame(recorder, Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(recorder.mConnection));

		Log.w("Before", "service crash line");
		crashed.destroy();
		List<File> dumps = newDumps();
		assertEquals(1, dumps.size());
		assertTrue(new String(Files.readAllBytes(dumps.get(0).toPath())).contains("W/Before: service crash line\n"));
		assertNotNull(ShadowToast.getTextOfLatestToast());

		// The crash dump joins the baseline, so the second half counts only dumps made after a
		// clean stop.
		dumpsBefore.addAll(listDumps());
		ServiceController<NexLogService> stopped = serviceForBinding();
		recorder.startLogging(app);
		idleMainLooper();
		// stopLogging() must unbind first; destroying the service afterwards must write nothing.
		recorder.stopLogging();
		idleMainLooper();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(recorder.mConnection));
		stopped.destroy();
		assertEquals(0, newDumps().size());
	}

	@Test
	public void uncaughtExceptionDumpsLogAndHandsCrashOn() throws Exception
	{
		// A two-slot array lets the anonymous handler record the thread and throwable it is
		// handed.
		final Object[] handedOn = new Object[2];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				handedOn[0] = t;
				handedOn[1] = e;
			}
		});
		serviceForBinding();
		recorder.startLogging(app);
		idleMainLooper();
		Log.i("Crash", "line before the crash");

		Thread thread = new Thread(new ThreadGroup("crashed"), "crashed");
		RuntimeException error = new RuntimeException("boom in player");
		Calendar now = Calendar.getInstance();
		recorder.uncaughtException(thread, error);

		List<File> dumps = newDumps();
		assertEquals(1, dumps.size());
		String name = dumps.get(0).getName();
		// Calendar months are zero-based, hence the +1, and no field is zero-padded.
		String prefix = "NexLog_" + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-";
		// The remainder is the time with one- or two-digit fields, such as "9h5m30s.txt".
		assertTrue(name, name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d{1,2}h\\d{1,2}m\\d{1,2}s\\.txt"));
		String text = new String(Files.readAllBytes(dumps.get(0).toPath()));
		assertTrue(text.contains("I/Crash: line before the crash\n"));
		assertTrue(text.contains("Exception"));
		assertTrue(text.contains("boom in player"));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertSame(thread, handedOn[0]);
		assertSame(error, handedOn[1]);

		// A crash on a thread with no message loop cannot show the toast, and is still handed on.
		final Thread worker = new Thread(new ThreadGroup("worker"), "worker");
		final RuntimeException workerError = new RuntimeException("boom in worker");
		// This thread has no Looper, so the toast cannot be shown, but the crash must still reach
		// the saved handler.
		Thread background = new Thread(new Runnable()
		{
			public void run()
			{
				recorder.uncaughtException(worker, workerError);
			}
		});
		background.start();
		// join() makes the background thread's writes to handedOn visible here before the asserts.
		background.join();
		assertSame(worker, handedOn[0]);
		assertSame(workerError, handedOn[1]);
	}

	@Test
	public void serviceEchoesValueToRegisteredClients() throws Exception
	{
		final List<String> replies = new ArrayList<String>();
		Messenger client = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				replies.add(msg.what + ":" + msg.arg1);
				return true;
			}
		}));
		Intent intent = new Intent(app, NexLogService.class);
		Messenger service = new Messenger(Robolectric.buildService(NexLogService.class, intent).create().get().onBind(intent));

		Message register = Message.obtain(null, NexLogService.MSG_REGISTER_CLIENT);
		register.replyTo = client;
		// Registration must be sent before the value, or no client would receive the echo.
		service.send(register);
		service.send(Message.obtain(null, NexLogService.MSG_SET_VALUE, 42, 0));
		// Idling delivers both messages to the service and its reply to the client handler; the
		// reply carries the same what and arg1.
		idleMainLooper();

		assertEquals(Arrays.asList(NexLogService.MSG_SET_VALUE + ":42"), replies);
	}

	@Test
	public void readsLinesInOrderAndFiltersByLevelAndTag() throws Exception
	{
		cleanLogAndCheckMark();
		Log.e("Player", "one");
		Log.d("Net", "two");
		Log.e("Net", "three");
		Log.w("Player", "four");
		Log.d("Net", "five");

		// With "-d" the dump ends, so asking for 10 lines returns fewer than 10.
		assertTrue(recorder.startLogRecorder("-d"));
		List<String> lines = recorder.getGivenNumberOfLogLine(10);
		assertEquals(Arrays.asList("E/Player: one", "D/Net: two", "E/Net: three", "W/Player: four", "D/Net: five"), lines.subList(0, 5));
		assertTrue(lines.size() < 10);

		NexLogRecorder.LogFilter filter = new NexLogRecorder.LogFilter();
		filter.registerFilter(NexLogRecorder.LOG_LEVEL.E, "Player");
		filter.registerFilter(NexLogRecorder.LOG_LEVEL.D, "Net");
		// Each read uses up the reader, so it is restarted before every read.
		recorder.startLogRecorder("-d");
		assertEquals(Arrays.asList("E/Player: one", "D/Net: two"), recorder.getGivenNumberOfFilteredLogLine(filter, 2));
		recorder.startLogRecorder("-d");
		// "E/Net: three" is dropped because Net is registered only at level D, and "W/Player:
		// four" because Player is registered only at E.
		assertEquals(Arrays.asList("E/Player: one", "D/Net: two", "D/Net: five"), recorder.getGivenNumberOfFilteredLogLine(filter, 10));

		// A null argument still starts the reader, and its first line is the first line logged
		// after the clear.
		assertTrue(recorder.startLogRecorder(null));
		assertEquals("E/Player: one", recorder.getOneLineOfLog());
	}

	@Test
	public void recordsWholeLogAndWritesIt() throws Exception
	{
		cleanLogAndCheckMark();
		Log.i("Rec", "first");
		Log.i("Rec", "second");
		recorder.startLogRecorder("-d");
		recorder.recordWholeLog();

		StringWriter out = new StringWriter();
		assertTrue(recorder.writeRecordedLogToStream(recorder.getLog(), new BufferedWriter(out)));
		assertTrue(out.toString(), out.toString().startsWith("I/Rec: first\nI/Rec: second\n"));
		// A null writer makes the write report failure instead of succeeding.
		assertFalse(recorder.writeRecordedLogToStream(recorder.getLog(), null));
	}

	@Test
	public void recordsFilteredLogOneLinePerLine() throws Exception
	{
		cleanLogAndCheckMark();
		Log.e("Player", "one");
		Log.e("Net", "other");
		Log.w("Player", "warned");
		Log.e("Player", "two");
		NexLogRecorder.LogFilter filter = new NexLogRecorder.LogFilter();
		filter.registerFilter(NexLogRecorder.LOG_LEVEL.E, "Player");

		recorder.startLogRecorder("-d");
		recorder.recordWholeLogFilteredBy(filter);

		// Only lines matching the filter are kept, each ending in a newline.
		assertEquals("E/Player: one\nE/Player: two\n", recorder.getLog().toString());
	}

	@Test
	public void cleanLogDropsEarlierLines() throws Exception
	{
		Log.i("Clean", "before");
		// Putting text in the recorded buffer shows that cleanLog() also empties it, not just the
		// device log.
		recorder.getLog().append("recorded");
		cleanLogAndCheckMark();
		assertEquals(0, recorder.getLog().length());
		Log.i("Clean", "after");

		recorder.startLogRecorder("-d");
		List<String> lines = recorder.getGivenNumberOfLogLine(10);
		assertFalse(lines.contains("I/Clean: before"));
		assertTrue(lines.contains("I/Clean: after"));
	}
}
