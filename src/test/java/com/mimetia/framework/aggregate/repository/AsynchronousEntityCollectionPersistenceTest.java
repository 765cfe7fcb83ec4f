/*
 * Tests AsynchronousEntityCollectionPersistence over an ItemStore whose save blocks on a gate, so
 * saves stay pending until the test opens it. It checks that a pending entity is read back from
 * the persistence rather than the store. It also checks that a remove issued while a save is
 * pending keeps that entity out of the store.
 */
package com.mimetia.framework.aggregate.repository;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimetia.framework.aggregate.repository.ItemStore.Item;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class AsynchronousEntityCollectionPersistenceTest {

	@Test
	void savesBehindAndRemovesFromTheStore() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		ItemStore store = new ItemStore() {
			@Override
			public void save(Item entity) {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				super.save(entity);
			}
		};
		AsynchronousEntityCollectionPersistence<Item, String> persistence =
				new AsynchronousEntityCollectionPersistence<>(item -> item.id, store, 1);

		Item q = new Item("q");
		Item r = new Item("r");
		persistence.save(q);
		persistence.save(r);
		// r is queued behind the gated save of q and is not yet in the store, yet loadOne returns
		// the very same instance.
		assertSame(r, persistence.loadOne("r"));
		assertFalse(store.items.containsKey("r"));
		// r is removed before the gate opens, while its save is still pending; the test later
		// expects r never to appear in the store.
		persistence.remove("r");
		gate.countDown();
		// Saves finish in the background, so the test polls for q before removing it.
		awaitStored(store, "q");
		persistence.remove("q");
		assertNull(persistence.loadOne("q"));

		// s is saved after both removes and awaited. The test expects that by then r and q are
		// both absent from the store.
		persistence.save(new Item("s"));
		awaitStored(store, "s");
		assertFalse(store.items.containsKey("r"));
		assertFalse(store.items.containsKey("q"));
	}

	/**
	 * Polls up to 500 times at 10 ms each, about 5 seconds, then fails if the id never arrived.
	 */
	private static void awaitStored(ItemStore store, String id) {
		for (int i = 0; i < 500 && !store.items.containsKey(id); i++) {
			LockSupport.parkNanos(10_000_000L);
		}
		assertTrue(store.items.containsKey(id));
	}

}
