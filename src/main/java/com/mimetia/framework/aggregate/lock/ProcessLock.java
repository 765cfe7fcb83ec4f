/*
 * Records the aggregate locks that one thread takes during a process, so that all of them can be
 * released together. Each lock is an AtomicInteger that is free at 0 and holds the owner's thread
 * id while taken. The acquire methods CAS it from 0 to the id and record it in the array. unlock
 * resets every recorded lock to 0 and empties the record.
 */
package com.mimetia.framework.aggregate.lock;

import com.mimetia.framework.util.UnsafeUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class ProcessLock {

	private AtomicInteger[] aggregateLocksArray;

	private int arrayIndex;

	private int failTryTimes;

	public ProcessLock(int aggregatesCount, int failTryTimes) {
		// Capacity is aggregatesCount plus two UnsafeUtil.objArray_BUFFER_PAD slots, and recording
		// starts at index 0.
		aggregateLocksArray = new AtomicInteger[aggregatesCount + UnsafeUtil.objArray_BUFFER_PAD * 2];
		this.failTryTimes = failTryTimes;
	}

	public void acquireLock(int tid, AtomicInteger lock) {
		int counter = failTryTimes;

		// The first 100 failures yield and the rest park for 1ns each, until counter reaches 0.
		// With failTryTimes 100000 that is 100 yields, then 99900 parks, then the exception; with
		// a value under 100 every retry parks.
		int parkCounterValue = failTryTimes - 100;
		if (parkCounterValue < 0) {
			parkCounterValue = 0;
		}
		int failCounterValue = 0;
		// 先记录再占锁：数组已满时在占锁前抛出
		aggregateLocksArray[arrayIndex] = lock;
		while (true) {
			if (lock.compareAndSet(0, tid)) {
				arrayIndex++;
				return;
			}
			if (counter > parkCounterValue) {
				--counter;
				Thread.yield();
			} else if (counter <= failCounterValue) {
				throw new CanNotAcquireLockException();
			} else {
				--counter;
				LockSupport.parkNanos(1L);
			}
		}
	}

	/**
	 * A failed attempt leaves its slot unclaimed, because arrayIndex does not advance, so the next
	 * acquire overwrites it.
	 */
	public boolean acquireLockNoWait(int tid, AtomicInteger lock) {
		aggregateLocksArray[arrayIndex] = lock;
		if (lock.compareAndSet(0, tid)) {
			arrayIndex++;
			return true;
		}
		return false;
	}

	/**
	 * Releases with set(0) without checking the owner; only entries below arrayIndex, which are
	 * successful acquires, are reset.
	 */
	public void unlock() {
		for (int i = 0; i < arrayIndex; i++) {
			aggregateLocksArray[i].set(0);
		}
		arrayIndex = 0;
	}

}
