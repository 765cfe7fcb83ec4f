/*
 * Tests EntityCollectionRepository through ItemRepository over ItemStore, whose load counter shows
 * when the repository goes to the store. The tests cover finding, locking, putting and removing
 * inside processes, and a put that races a load of the same id. They also cover retrying after a
 * failed load, and several threads updating freshly loaded aggregates at once.
 */
package com.mimetia.framework.aggregate.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetia.framework.aggregate.lock.CanNotAcquireLockException;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;
import com.mimetia.framework.aggregate.process.ProcessExecuter;
import com.mimetia.framework.aggregate.repository.ItemStore.Item;
import com.mimetia.framework.aggregate.repository.ItemStore.ItemRepository;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class EntityCollectionRepositoryTest {

	@Test
	void findsLocksPutsAndRemovesAggregatesInAProcess() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 200);
		ItemStore store = new ItemStore();
		Item stored = new Item("a");
		store.items.put("a", stored);
		ItemRepository repository = new ItemRepository(store);
		Item added = new Item("b");

		// findById is refused outside a process.
		assertThrows(CanNotGetAggregateWithoutProcessException.class, () -> repository.findById("a"));
		ProcessExecuter.execute(() -> {
			// "a" and "absent" are each found twice, yet only two loads are counted afterwards. So
			// each id, even one the store lacks, is loaded once and then served from memory.
			assertSame(stored, repository.findById("a"));
			assertSame(stored, repository.findById("a"));
			assertNull(repository.findById("absent"));
			assertNull(repository.findById("absent"));
			// The other thread runs its own process and cannot take the lock this process holds on
			// "a". Its failure arrives as the cause of execute's RuntimeException.
			Throwable other = ItemStore.inOtherThread(() -> ProcessExecuter.execute(() -> repository.findById("a")));
			assertInstanceOf(CanNotAcquireLockException.class, other.getCause());

			// Putting a new instance under a held id returns the instance already there. Putting a
			// new id returns the new item, which is also written to the store.
			assertSame(stored, repository.put(new Item("a")));
			assertSame(added, repository.put(added));
			assertSame(added, store.items.get("b"));
			return null;
		});
		assertEquals(2, store.loads.get());
		// The process has ended and released its locks, so the other thread's find of "a" now
		// succeeds and nothing is thrown.
		assertNull(ItemStore.inOtherThread(() -> ProcessExecuter.execute(() -> repository.findById("a"))));
		// The id set keeps "absent", found earlier as null, and count is 3. containsEntity is
		// still false for it.
		assertEquals(Set.of("a", "absent", "b"), repository.getIdSet());
		assertEquals(3, repository.count());
		assertTrue(repository.containsEntity("b"));
		assertFalse(repository.containsEntity("absent"));

		// remove inside a process returns the aggregate and deletes it from the store.
		// removeByIdNoWait does the same outside a process.
		ProcessExecuter.execute(() -> assertSame(stored, repository.remove(stored)));
		assertNull(store.items.get("a"));
		assertNull(repository.findByIdReadOnlyNoLoad("a"));
		assertSame(added, repository.removeByIdNoWait("b"));
		assertNull(store.items.get("b"));
		assertFalse(repository.unmodifiableMap().containsKey("b"));
	}

	@Test
	void putWhileAnotherThreadLoadsTheIdWaitsForTheLoad() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 100000);
		ItemStore store = new ItemStore();
		// A 2 ms load keeps the other thread inside its load of "a" while this thread puts.
		store.loadMillis = 2;
		ItemRepository repository = new ItemRepository(store);
		Item item = new Item("a");
		Thread loading = new Thread(() -> repository.findByIdReadOnly("a"));
		loading.start();
		// Spins until the other thread has entered loadOne, so the put overlaps that load.
		while (store.loads.get() == 0) {
			Thread.onSpinWait();
		}
		ProcessExecuter.execute(() -> assertSame(item, repository.put(item)));
		loading.join();
		// The put's item must end up in the store; the concurrent load, which found nothing, must
		// not replace it.
		assertSame(item, store.items.get("a"));
	}

	@Test
	void failedLoadIsRetriedByALaterCall() {
		ItemStore store = new ItemStore();
		store.items.put("a", new Item("a"));
		ItemRepository repository = new ItemRepository(store);

		store.failing = true;
		// The store's exception surfaces as EntityLoadException. The count of two loads shows the
		// failure was not kept and the next call loaded again.
		assertThrows(EntityLoadException.class, () -> repository.findByIdReadOnly("a"));
		store.failing = false;
		assertNotNull(repository.findByIdReadOnly("a"));
		assertEquals(2, store.loads.get());
	}

	@Test
	void threadsFindingFreshAggregatesTogetherNeverGetNullNorLoseAnUpdate() throws Exception {
		ThreadBoundProcessLocks.init(1024, 64, 100000);
		ItemStore store = new ItemStore();
		for (int i = 0; i < 50; i++) {
			store.items.put("" + i, new Item("" + i));
		}
		// A 1 ms load widens the window in which several threads find the same unloaded id
		// together.
		store.loadMillis = 1;
		ItemRepository repository = new ItemRepository(store);
		int threads = 4;
		CountDownLatch start = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		Future<?>[] runs = new Future<?>[threads];
		for (int t = 0; t < threads; t++) {
			runs[t] = pool.submit(() -> {
				start.await();
				for (int i = 0; i < 50; i++) {
					String id = "" + i;
					// Each of the four threads increments every item once, each time in its own
					// process. A null result would throw and fail the run at Future.get. Every
					// value ending at 4 shows no increment was lost, and 50 loads shows each id
					// was loaded once.
					ProcessExecuter.execute(() -> repository.findById(id).value++);
				}
				return null;
			});
		}
		start.countDown();
		for (Future<?> run : runs) {
			run.get();
		}
		pool.shutdown();
		for (Item item : store.items.values()) {
			assertEquals(threads, item.value);
		}
		assertEquals(50, store.loads.get());
	}

}
