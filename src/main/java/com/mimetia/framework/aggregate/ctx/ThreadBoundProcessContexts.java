package com.mimetia.framework.aggregate.ctx;

/**
 * Gives each thread its own ProcessContext, which tells whether the thread is in a process.
 */
public class ThreadBoundProcessContexts {

	private static ThreadLocal<ProcessContext> threadProcessContext = ThreadLocal.withInitial(ProcessContext::new);

	public static void startProcess() {
		threadProcessContext.get().setStarted(true);
	}

	public static void endProcess() {
		threadProcessContext.get().setStarted(false);
	}

	public static boolean inProcess() {
		return threadProcessContext.get().isStarted();
	}

}
