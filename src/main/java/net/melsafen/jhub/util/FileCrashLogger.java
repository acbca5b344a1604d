/*
 * Writes a crash report file for uncaught exceptions and then passes the exception on to the
 * handler that was the default when the single instance was created. The report holds the crash
 * time, memory and storage figures, device masks, app version and install path, and the cause
 * chain from printCauseChain. The instance has to be created before it is installed as the default
 * handler; otherwise it would capture itself.
 */
package net.melsafen.jhub.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.service.ObbFileHelper;
import net.melsafen.jhub.tracking.EventTracker;

public class FileCrashLogger implements Thread.UncaughtExceptionHandler {

	private static FileCrashLogger instance;
	private static LoggerFactory.Logger logger = LoggerFactory.getInstance().getLogger("FileLoggerUncaughtExHandler");
	private Thread.UncaughtExceptionHandler defaultHandler;

	private FileCrashLogger() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static FileCrashLogger getInstance() {
		if (instance == null)
			instance = new FileCrashLogger();
		return instance;
	}

	/**
	 * Prints at most 10 throwables of the chain, each as class, message (empty when null) and
	 * stack frames, with CRLF line ends. An exception with two causes prints three blocks, and a
	 * cause chain that loops stops after 10.
	 */
	public static void printCauseChain(PrintWriter out, Throwable exception) {
		Throwable cause = exception;
		int maxDepth = 10;
		while (cause != null && maxDepth > 0) {
			StackTraceElement[] elts = cause.getStackTrace();
			out.printf(Locale.US, "%s: %s\r\n", cause.getClass().getName(), cause.getMessage() != null ? cause.getMessage() : "");

			for (StackTraceElement elt : elts) {
				out.printf(Locale.US, "\tat %s.%s(%s:%d)\r\n", elt.getClassName(), elt.getMethodName(), elt.getFileName(),
						elt.getLineNumber());
			}
			cause = cause.getCause();
			maxDepth--;
		}
	}

	/**
	 * Synchronized, so crashes on several threads write their reports one at a time. The tracker
	 * call comes first and a failure there is only logged, so the file is still written.
	 */
	@Override
	public synchronized void uncaughtException(Thread thread, Throwable ex) {

		try {
			EventTracker.trackError(ex);
		} catch (Exception e) {
			logger.error("Unable to log to the amaroid", e);
		}

		try {

			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			final Date crashTime = new Date();
			numberFormat.setGroupingUsed(true);

			// define the file name
			File crashFile = ObbFileHelper.FileStorage.getCrashLogFile(crashTime);

			// Opens with append off, so a file already at this path is overwritten.
			FileWriter fileWriter = new FileWriter(crashFile, false);
			PrintWriter writer = new PrintWriter(fileWriter);

			writer.println("Uncaught Exception Occurred at " + dateFormat.format(crashTime));

			// Each section catches its own errors, so one failing section is logged and the rest
			// of the report is still written. Figures are in KB with US grouping: 2,097,152 bytes
			// prints as 2,048.
			try {
				writer.println("Memory:");
				writer.printf("\tFree: %16sKB\n", numberFormat.format(Runtime.getRuntime().freeMemory() / 1024));
				writer.printf("\tTotal: %16sKB\n", numberFormat.format(Runtime.getRuntime().totalMemory() / 1024));
				writer.printf("\tMax: %16sKB\n", numberFormat.format(Runtime.getRuntime().maxMemory() / 1024));
				writer.println();
			} catch (Throwable e) {
				logger.error("logging memory status failed", e);
			}

			try {
				writer.println("Storage:");
				writer.printf("\tFree SD: %16sKB\n", numberFormat.format(ObbFileHelper.FileStorage.getFreeSdSpace() / 1024));
				writer.printf("\tTotal SD: %16sKB\n", numberFormat.format(ObbFileHelper.FileStorage.getTotalSdSpace() / 1024));
				writer.println();
			} catch (Throwable e) {
				logger.error("logging storage status failed", e);
			}

			try {
				writer.println("Device:");
				writer.println("\tFinger Print: " + Build.FINGERPRINT);
				writer.println("\tFeature Mask: 0x" + Long.toHexString(DeviceInfo.getFeatureMask()));
				writer.println("\tFeature Mask2: 0x" + Long.toHexString(DeviceInfo.getFeatureMask2()));
				writer.println("\tNative Mask: 0x" + Long.toHexString(DeviceInfo.getNativeMask()));
				writer.println();
			} catch (Throwable e) {
				logger.error("logging device info failed", e);
			}

			try {
				writer.println(JHubApp.me.getString(R.string.store_fatal_name) + ":");
				writer.println("\tVersion Code: 43401");
				writer.println("\tVersion Name: " + ViewUtils.getVersionName());
				writer.println("\tInstall Apk: "
						+ JHubApp.me.getPackageManager().getPackageInfo("net.melsafen.jhub.charkhune", PackageManager.GET_META_DATA).applicationInfo.sourceDir);
				writer.println();
			} catch (Throwable e) {
				logger.error("logging app info failed", e);
			}

			printCauseChain(writer, ex);

			writer.flush();
			writer.close();
		} catch (Throwable e) {
			logger.error("Unable to log to the file", e);

		} finally {
			// Runs even when writing the report failed, so the previous handler always receives
			// the exception.
			defaultHandler.uncaughtException(thread, ex);
		}

	}

}
