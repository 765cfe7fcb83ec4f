/*
 * Tests ThreadBoundProcessLocks, which locks AtomicInteger objects for the calling thread. The
 * first test checks reentry, refusal to other threads, and that unlock zeroes every counter. The
 * second checks that a process taking more locks than the setup allows fails and leaves none held.
 */
package com.mimetia.framework.aggregate.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetia.framework.aggregate.process.ProcessExecuter;

import java.util.ArrayList;
import java.util.List;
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
		// The same thread takes first twice, then once more without waiting, and every attempt
		// succeeds, so a thread's own locks are reentrant.
		ThreadBoundProcessLocks.acquireLock(first);
		ThreadBoundProcessLocks.acquireLock(first);
		assertTrue(ThreadBoundProcessLocks.acquireLockNoWait(first));
		assertTrue(ThreadBoundProcessLocks.acquireLockNoWait(second));

		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// From another thread, acquireLockNoWait on a held lock returns false at once.
			// acquireLock instead fails with CanNotAcquireLockException, which Future.get wraps in
			// an ExecutionException.
			assertFalse(other.submit(() -> ThreadBoundProcessLocks.acquireLockNoWait(second)).get());
			ExecutionException failed = assertThrows(ExecutionException.class,
					() -> other.submit(() -> ThreadBoundProcessLocks.acquireLock(first)).get());
			assertInstanceOf(CanNotAcquireLockException.class, failed.getCause());

			// A single unlock releases everything this thread holds, however often each lock was
			// taken: both counters read 0.
			ThreadBoundProcessLocks.unlock();
			assertEquals(0, first.get());
			assertEquals(0, second.get());
			other.submit(() -> ThreadBoundProcessLocks.acquireLock(first)).get();
			// Now the other thread holds first, so this thread is refused. That thread then
			// unlocks, so the lock is not left held.
			assertFalse(ThreadBoundProcessLocks.acquireLockNoWait(first));
			other.submit(ThreadBoundProcessLocks::unlock).get();
		} finally {
			other.shutdown();
		}
	}

	@Test
	void aProcessTakingMoreLocksThanItCanHoldFailsAndLeavesNoneHeld() {
		// Only the middle argument differs from the first test. With it set to 1, taking 10000
		// locks in one process makes execute throw.
		ThreadBoundProcessLocks.init(1024, 1, 200);
		List<AtomicInteger> locks = new ArrayList<>();
		assertThrows(RuntimeException.class, () -> ProcessExecuter.execute(() -> {
			for (int i = 0; i < 10000; i++) {
				AtomicInteger lock = new AtomicInteger();
				locks.add(lock);
				ThreadBoundProcessLocks.acquireLock(lock);
			}
		}));
		// Every lock taken before the failure must read 0, so the failed process released them
		// all.
		for (AtomicInteger lock : locks) {
			assertEquals(0, lock.get());
		}
	}

}
