/*
 * Wraps another EntityCollectionPersistence so that saves run on a fixed thread pool. save parks
 * the entity in a pending map and queues a task that writes it through the worker. loadOne answers
 * from the pending map first, so reads see writes that are not yet stored. remove clears the
 * pending entry and removes through the worker. A per-id spin lock serializes loads, background
 * saves and removes for the same id.
 */
package com.mimetia.framework.aggregate.repository;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class AsynchronousEntityCollectionPersistence<T, I> implements EntityCollectionPersistence<T, I> {

	private EntityIdGetter<T, I> idGetter;

	private EntityCollectionPersistence<T, I> workerPersistence;

	private ConcurrentHashMap<I, T> toPersistEntities;

	private ExecutorService persistenceThreadPool;

	/**
	 * Each id's AtomicInteger is 1 while held and 0 while free. It is not reentrant, and entries
	 * are created on first use and kept.
	 */
	private ConcurrentMap<I, AtomicInteger> idLockMap;

	public AsynchronousEntityCollectionPersistence(EntityIdGetter<T, I> idGetter,
			EntityCollectionPersistence<T, I> workerPersistence, int persistenceThreadPoolSize) {
		this.idGetter = idGetter;
		this.workerPersistence = workerPersistence;
		this.toPersistEntities = new ConcurrentHashMap<>();
		this.persistenceThreadPool = Executors.newFixedThreadPool(persistenceThreadPoolSize);
		this.idLockMap = new ConcurrentHashMap<>();
	}

	@Override
	public T loadOne(I id) {
		acquireLock(id);
		try {
			T entity = toPersistEntities.get(id);
			if (entity != null) {
				return entity;
			}
			return workerPersistence.loadOne(id);
		} finally {
			unlock(id);
		}
	}

	/**
	 * Clears the lock without checking who holds it.
	 */
	private void unlock(I id) {
		AtomicInteger lock = idLockMap.get(id);
		if (lock != null) {
			lock.set(0);
		}
	}

	private void acquireLock(I id) {
		AtomicInteger lock = idLockMap.get(id);
		if (lock == null) {
			// putIfAbsent then re-reading makes racing threads end up with the same lock object.
			idLockMap.putIfAbsent(id, new AtomicInteger());
			lock = idLockMap.get(id);
		}

		// Never gives up: 100 yields, then 900 parks of 1ns, then parks of 10ns for as long as the
		// lock stays taken.
		int failTryTimes = 1000;

		int counter = failTryTimes;

		int parkCounterValue = failTryTimes - 100;
		if (parkCounterValue < 0) {
			parkCounterValue = 0;
		}
		int failCounterValue = 0;

		while (true) {
			if (lock.compareAndSet(0, 1)) {
				return;
			}
			if (counter > parkCounterValue) {
				--counter;
				Thread.yield();
			} else if (counter > failCounterValue) {
				--counter;
				LockSupport.parkNanos(1L);
			} else {
				--counter;
				LockSupport.parkNanos(10L);
			}
		}
	}

	@Override
	public void save(T entity) {
		final I id = idGetter.getId(entity);
		// If an entity for this id is already pending, no task is queued, and the pending object,
		// not this one, is what gets written.
		if (toPersistEntities.putIfAbsent(id, entity) != null) {
			return; // 已经存并在异步执行存储了
		}
		persistenceThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				acquireLock(id);
				try {
					// Removing the entry before saving lets a new save for this id be queued while
					// this one runs. A task whose entry was removed, or replaced after a remove, is
					// skipped. Save failures are only printed.
					if (toPersistEntities.get(id) != entity) {
						return;
					}
					toPersistEntities.remove(id);
					try {
						workerPersistence.save(entity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					unlock(id);
				}
			}
		});
	}

	@Override
	public void remove(I id) {
		// Holding the id lock keeps this from interleaving with a running save. A queued save
		// finds its entry gone and is skipped.
		acquireLock(id);
		try {
			toPersistEntities.remove(id);
			workerPersistence.remove(id);
		} finally {
			unlock(id);
		}
	}

}
