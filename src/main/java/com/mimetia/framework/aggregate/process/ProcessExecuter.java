/*
 * Runs business code as one process: it starts the thread's process context and calls the code
 * between a load fence and a store fence. In finally it releases every lock the thread took
 * through ThreadBoundProcessLocks and ends the context. Any Exception, checked or not, is rethrown
 * wrapped in a RuntimeException.
 */
package com.mimetia.framework.aggregate.process;

import com.mimetia.framework.aggregate.ctx.ThreadBoundProcessContexts;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;
import com.mimetia.framework.util.UnsafeUtil;

import java.util.concurrent.Callable;

/**
 * <pre>
 *<b>描述 ： 业务处理器：业务进程</b>
 *<b>功能 ： 整个进程中，占有角色锁</b>
 *</pre>
 */
public class ProcessExecuter {

	public static boolean monitor = false;

	public static <R> R execute(Callable<R> biz) {

		ThreadBoundProcessContexts.startProcess();
		try {
			UnsafeUtil.loadFence();
			R rslt = biz.call();
			UnsafeUtil.storeFence();
			return rslt;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs even when the business code throws, so aggregate locks taken by the
			// repositories never outlive the process.
			ThreadBoundProcessLocks.unlock();
			ThreadBoundProcessContexts.endProcess();
		}
	}

	public static void execute(Runnable biz) {

		ThreadBoundProcessContexts.startProcess();
		try {
			UnsafeUtil.loadFence();
			biz.run();
			UnsafeUtil.storeFence();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			ThreadBoundProcessLocks.unlock();
			ThreadBoundProcessContexts.endProcess();
		}
	}

}
