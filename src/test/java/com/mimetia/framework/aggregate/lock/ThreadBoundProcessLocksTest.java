package com.mimetia.framework.aggregate.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadBoundProcessLocksTest {

	@Test
	void locksAreReentrantAndHeldAgainstOtherThreadsUntilUnlock() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 200);
		AtomicInteger first = new AtomicInteger();
		AtomicInteger second = new AtomicInteger();
		ThreadBoundProcessLocks.acquireLock(first);
		ThreadBoundProcessLocks.acquireLock(first);
		assertTrue(ThreadBoundProcessLocks.acquireLockNoWait(first));
		assertTrue(ThreadBoundProcessLocks.acquireLockNoWait(second));

		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			assertFalse(other.submit(() -> ThreadBoundProcessLocks.acquireLockNoWait(second)).get());
			ExecutionException failed = assertThrows(ExecutionException.class,
					() -> other.submit(() -> ThreadBoundProcessLocks.acquireLock(first)).get());
			assertInstanceOf(CanNotAcquireLockException.class, failed.getCause());

			ThreadBoundProcessLocks.unlock();
			assertEquals(0, first.get());
			assertEquals(0, second.get());
			other.submit(() -> ThreadBoundProcessLocks.acquireLock(first)).get();
			assertFalse(ThreadBoundProcessLocks.acquireLockNoWait(first));
			other.submit(ThreadBoundProcessLocks::unlock).get();
		} finally {
			other.shutdown();
		}
	}

}
