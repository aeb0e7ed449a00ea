/*
 * Keeps a static reference to the Application in onCreate, so static helpers without a Context of
 * their own can reach one. writeLog uses it to append a line with a timestamp, optionally followed
 * by a stack trace, to log.txt in the app storage folder.
 */
package com.zalrivex.app.activity;

import android.app.Application;
import android.util.Log;

import com.zalrivex.app.helper.MyConst;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainApplication extends Application {

	private static MainApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	/**
	 * 追加一行日志到应用目录下的 log.txt
	 */
	public static void writeLog(String text, Throwable t) {
		File file = new File(MyConst.GetAppStoragePath(getInstance()) + "log.txt");
		// Creating the directory first lets the first log write succeed on a fresh install. The
		// true flag on FileWriter appends, so earlier lines are kept.
		file.getParentFile().mkdirs();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file, true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " " + text);
			if (t != null) {
				t.printStackTrace(writer);
			}
			writer.close();
		} catch (IOException e) {
			Log.e("zalrivex", "写日志失败", e);
		}
	}
}
