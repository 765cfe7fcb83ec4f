/*
 * Tests an AsynchronousPersistenceDao that runs its queued persistence work on a single-thread
 * pool, so tasks run in submission order and one blocked task holds back everything behind it.
 * Each test checks what loadOne returns while a commit is still queued, after it has run, and
 * after it has failed.
 */
package com.mimetia.framework.aggregate.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AsynchronousPersistenceDaoTest {

	@Test
	void pendingSaveIsReadUntilTheStoreHoldsIt() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		AsynchronousPersistenceDao<String, String> dao = new AsynchronousPersistenceDao<>(pool) {};
		Map<String, String> store = new ConcurrentHashMap<>();
		CountDownLatch gate = new CountDownLatch(1);
		// This task blocks the pool's only thread on the gate, so the save and update below stay
		// queued until gate.countDown(). The 5-second timeout frees the thread if the test fails
		// before releasing it.
		pool.submit(() -> gate.await(5, TimeUnit.SECONDS));

		dao.commitSave("a", "pending", () -> store.put("a", "pending"));
		dao.commitUpdate(() -> store.put("b", "updated"));
		// The save is still queued, so loadOne returns the pending entity rather than what the
		// loader reads from the still empty store.
		assertEquals("pending", dao.loadOne("a", () -> store.get("a")));
		assertEquals(null, store.get("a"));
		gate.countDown();
		pool.shutdown();
		// Shutdown lets queued tasks finish, so a true result here means both commits have run.
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals("pending", store.get("a"));
		assertEquals("updated", store.get("b"));
		// After the save has run, loadOne returns the loader's "loaded" rather than "pending", so
		// the pending entry has been dropped.
		assertEquals("loaded", dao.loadOne("a", () -> "loaded"));

		// A checked exception from the loader comes back as a RuntimeException whose cause is the
		// original IOException.
		RuntimeException failed = assertThrows(RuntimeException.class, () -> dao.loadOne("c", () -> {
			throw new IOException("store is down");
		}));
		assertInstanceOf(IOException.class, failed.getCause());
	}

	@Test
	void aNewerEntityCommittedWhileASaveRunsIsSavedAfterIt() throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		AsynchronousPersistenceDao<String, String> dao = new AsynchronousPersistenceDao<>(pool) {};
		Map<String, String> store = new ConcurrentHashMap<>();
		CountDownLatch committed = new CountDownLatch(1);
		// The second commitSave is issued from the pool thread while the first save is still
		// running. The final assertion expects "second" in the store, so the newer entity is
		// written after the running save and not lost.
		dao.commitSave("a", "first", () -> {
			store.put("a", "first");
			dao.commitSave("a", "second", () -> store.put("a", "second"));
			committed.countDown();
		});
		assertTrue(committed.await(5, TimeUnit.SECONDS));
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals("second", store.get("a"));
	}

	@Test
	void aFailedSaveIsReportedAndStaysPending() throws Exception {
		AtomicReference<Throwable> reported = new AtomicReference<>();
		CountDownLatch failed = new CountDownLatch(1);
		// The factory gives the pool thread an uncaught-exception handler. The test expects the
		// failing save to reach it, and the latch lets the test wait until it has.
		ExecutorService pool = Executors.newSingleThreadExecutor(work -> {
			Thread thread = new Thread(work);
			thread.setUncaughtExceptionHandler((t, e) -> {
				reported.set(e);
				failed.countDown();
			});
			return thread;
		});
		AsynchronousPersistenceDao<String, String> dao = new AsynchronousPersistenceDao<>(pool) {};
		dao.commitSave("a", "pending", () -> {
			throw new IllegalStateException("store is down");
		});
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		pool.shutdown();
		assertInstanceOf(IllegalStateException.class, reported.get());
		// Even after the save failed, loadOne still returns "pending" instead of the loader's
		// null.
		assertEquals("pending", dao.loadOne("a", () -> null));
	}

}
