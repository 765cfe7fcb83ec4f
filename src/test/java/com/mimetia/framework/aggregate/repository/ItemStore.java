package com.mimetia.framework.aggregate.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * A map-backed store for the tests. It counts its loads, and can be made slow or failing.
 */
class ItemStore implements EntityCollectionPersistence<ItemStore.Item, String> {

	static class Item {

		final String id;

		int value;

		Item(String id) {
			this.id = id;
		}

	}

	static class ItemRepository extends EntityCollectionRepository<Item, String> {

		ItemRepository(EntityCollectionPersistence<Item, String> persistence) {
			super(persistence);
		}

		@Override
		protected String getId(Item entity) {
			return entity.id;
		}

	}

	final Map<String, Item> items = new ConcurrentHashMap<>();

	final AtomicInteger loads = new AtomicInteger();

	volatile long loadMillis;

	volatile boolean failing;

	@Override
	public Item loadOne(String id) {
		loads.incrementAndGet();
		LockSupport.parkNanos(loadMillis * 1_000_000L);
		if (failing) {
			throw new IllegalStateException("store is down");
		}
		return items.get(id);
	}

	@Override
	public void save(Item entity) {
		items.put(entity.id, entity);
	}

	@Override
	public void remove(String id) {
		items.remove(id);
	}

	/**
	 * Runs work on a new thread, waits for it, and returns what it threw, or null.
	 */
	static Throwable inOtherThread(Runnable work) throws InterruptedException {
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		thread.start();
		thread.join();
		return thrown.get();
	}

}
