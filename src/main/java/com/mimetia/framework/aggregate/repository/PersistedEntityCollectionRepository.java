package com.mimetia.framework.aggregate.repository;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 *<b>描述 ： 只用于聚合在持久层的仓库</b>
 *</pre>
 */
public abstract class PersistedEntityCollectionRepository<T, I> {

	private LoadingCache<I, AtomicInteger> idLockMap;

	private EntityCollectionPersistence<T, I> persistence;

	public PersistedEntityCollectionRepository(EntityCollectionPersistence<T, I> persistence) {
		this.persistence = persistence;
		// Lock objects are weakly held: a lock stays the id's lock while any thread holds or waits
		// on it, and is dropped once none does.
		this.idLockMap = Caffeine.newBuilder().initialCapacity(5000).weakValues()
				.build(k -> new AtomicInteger());
	}

	/**
	 * Locks the id for the rest of the process, then reads directly from persistence.
	 */
	public T findById(I id) {
		AtomicInteger lock = idLockMap.get(id);
		ThreadBoundProcessLocks.acquireLock(lock);
		return persistence.loadOne(id);
	}

	public T findByIdReadOnly(I id) {
		return persistence.loadOne(id);
	}

	public void put(T entity) {
		persistence.save(entity);
	}

	public void update(T entity) {
		persistence.save(entity);
	}

	public void removeById(I id) {
		persistence.remove(id);
	}

}
