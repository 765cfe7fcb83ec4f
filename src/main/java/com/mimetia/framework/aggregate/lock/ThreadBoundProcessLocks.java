/*
 * Gives each thread its own ProcessLock, indexed by its thread id narrowed to int. The acquire
 * methods return at once if the lock already holds this thread's id, so re-entry is free.
 * Otherwise they create the thread's ProcessLock on first use and delegate to it. unlock releases
 * everything the current thread recorded.
 */
package com.mimetia.framework.aggregate.lock;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadBoundProcessLocks {

	private static ProcessLock[] threadProcessLockArray = new ProcessLock[1024];

	private static int aggregatesCountInProcess = 64;

	private static int failTryTimes = 100000;

	/**
	 * Replaces the array with a new one of threadCount slots, dropping every registered
	 * ProcessLock. The new limits apply only to ProcessLocks created afterwards.
	 */
	public static void init(int threadCount, int aggregatesCountInProcess, int failTryTimes) {
		ThreadBoundProcessLocks.threadProcessLockArray = new ProcessLock[threadCount];
		ThreadBoundProcessLocks.aggregatesCountInProcess = aggregatesCountInProcess;
		ThreadBoundProcessLocks.failTryTimes = failTryTimes;
	}

	public static void acquireLock(AtomicInteger lock) {
		// This int is both the array index and the value a held lock stores.
		final int iTid = (int) Thread.currentThread().getId();

		if (lock.get() == iTid) { // 占锁的就是自己
			return;
		}

		ProcessLock processLock = getProcessLock(iTid);
		// Created and registered by the owning thread itself, so a slot is written only for the
		// current thread's id.
		if (processLock == null) {
			processLock = new ProcessLock(aggregatesCountInProcess, failTryTimes);
			addLockToArray(iTid, processLock);
		}

		processLock.acquireLock(iTid, lock);
	}

	private static synchronized void addLockToArray(int iTid, ProcessLock processLock) {
		threadProcessLockArray[iTid] = processLock;
	}

	/**
	 * Ids past the end grow the array first, so the read below stays in bounds.
	 */
	private static ProcessLock getProcessLock(int iTid) {
		if (iTid >= threadProcessLockArray.length) {
			resizeLockArray(iTid);
		}
		return threadProcessLockArray[iTid];
	}

	private static synchronized void resizeLockArray(int iTid) {
		// Re-checked under the class lock because several threads may race here with large ids.
		if (iTid < threadProcessLockArray.length) { // resized by other
			return;
		}
		// Doubles the requested id rather than the old length: an id of 1500 with 1024 slots gives
		// 3000 slots.
		ProcessLock[] newArray = new ProcessLock[iTid * 2];
		System.arraycopy(threadProcessLockArray, 0, newArray, 0, threadProcessLockArray.length);
		threadProcessLockArray = newArray;
	}

	public static boolean acquireLockNoWait(AtomicInteger lock) {
		final int iTid = (int) Thread.currentThread().getId();

		if (lock.get() == iTid) { // 占锁的就是自己
			return true;
		}

		ProcessLock processLock = getProcessLock(iTid);
		if (processLock == null) {
			processLock = new ProcessLock(aggregatesCountInProcess, failTryTimes);
			addLockToArray(iTid, processLock);
		}

		return processLock.acquireLockNoWait(iTid, lock);
	}

	public static void unlock() {
		final int iTid = (int) Thread.currentThread().getId();
		// A thread that never acquired has no slot or a null one, so there is nothing to release.
		if (iTid >= threadProcessLockArray.length) {
			return;
		}
		ProcessLock processLock = threadProcessLockArray[iTid];
		if (processLock == null) {
			return;
		}
		processLock.unlock();
	}

}
