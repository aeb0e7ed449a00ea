/*
 * Lazily creates one shared instance. execute starts a new thread for every task with no pooling
 * or limit, so tasks run concurrently.
 */
package com.zalrivex.app.manager;

public class MyPoolThreadManager {

	private static MyPoolThreadManager instance;

	public static synchronized MyPoolThreadManager getInstance() {
		if (instance == null) {
			instance = new MyPoolThreadManager();
		}
		return instance;
	}

	/**
	 * 每个任务一个新线程：任务里会调用 Looper.prepare()，复用的线程已有 Looper
	 */
	public void execute(Runnable task) {
		new Thread(task).start();
	}
}
