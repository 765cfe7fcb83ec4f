/*
 * Tests ProcessExecuter.execute with work that returns a value, work that returns nothing, and
 * work that throws. In each case the work sees inProcess as true. Afterwards its locks read 0 and
 * the thread is no longer in a process.
 */
package com.mimetia.framework.aggregate.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetia.framework.aggregate.ctx.ThreadBoundProcessContexts;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ProcessExecuterTest {

	@Test
	void runsWorkAsAProcessAndReleasesItsLocks() {
		AtomicInteger lock = new AtomicInteger();
		// execute returns the work's own result, here inProcess as seen from inside the work.
		assertEquals(Boolean.TRUE, ProcessExecuter.execute(() -> {
			ThreadBoundProcessLocks.acquireLock(lock);
			return ThreadBoundProcessContexts.inProcess();
		}));
		assertEquals(0, lock.get());
		assertFalse(ThreadBoundProcessContexts.inProcess());

		AtomicBoolean ran = new AtomicBoolean();
		// This lambda returns nothing, so its view of inProcess is recorded through ran.
		ProcessExecuter.execute(() -> ran.set(ThreadBoundProcessContexts.inProcess()));
		assertTrue(ran.get());
		assertFalse(ThreadBoundProcessContexts.inProcess());
	}

	@Test
	void workThatThrowsComesBackWrappedWithItsLocksReleased() {
		AtomicInteger lock = new AtomicInteger();
		Exception cause = new Exception("failed");
		// The work throws a checked exception, and execute rethrows it as a RuntimeException whose
		// cause is that same instance.
		RuntimeException thrown = assertThrows(RuntimeException.class, () -> ProcessExecuter.execute(() -> {
			ThreadBoundProcessLocks.acquireLock(lock);
			throw cause;
		}));
		assertSame(cause, thrown.getCause());
		assertEquals(0, lock.get());
		assertFalse(ThreadBoundProcessContexts.inProcess());
	}

}
