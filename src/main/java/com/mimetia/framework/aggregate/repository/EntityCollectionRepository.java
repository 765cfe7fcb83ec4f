/*
 * Keeps a keyed collection of entities in memory. An entity is loaded from an optional
 * EntityCollectionPersistence on first access, and saves and removes are written through to it.
 * idLockMap holds one AtomicInteger lock per id, and its presence marks an id that is loaded or
 * loading. idEntityMap holds the entity, or a NullEntity for an id known to have none. findById,
 * put and removeById require an active process and take the id's lock through
 * ThreadBoundProcessLocks, so it stays held until that process ends. The ReadOnly, NoWait and
 * NoLock variants skip the lock.
 */
package com.mimetia.framework.aggregate.repository;

import com.mimetia.framework.aggregate.ctx.ThreadBoundProcessContexts;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * <pre>
 *<b>描述 ： 聚合在内存的仓库，一般来说可以管理一个聚合集合对象</b>
 *</pre>
 */
public abstract class EntityCollectionRepository<T, I> {

	/**
	 * An id that has a lock but no value here is still being loaded by another thread.
	 */
	private Map<I, Object> idEntityMap = new ConcurrentHashMap<>();

	private ConcurrentMap<I, AtomicInteger> idLockMap = new ConcurrentHashMap<>();

	protected EntityCollectionPersistence<T, I> persistence;

	public EntityCollectionRepository() {}

	public EntityCollectionRepository(EntityCollectionPersistence<T, I> persistence) {
		this();
		this.persistence = persistence;
	}

	public T findById(I id) {
		if (!ThreadBoundProcessContexts.inProcess()) {
			throw new CanNotGetAggregateWithoutProcessException();
		}
		AtomicInteger lock = idLockMap.get(id);
		// The lock is taken only after loading, and if the id was removed meanwhile the lock is
		// null and the entity is returned without locking.
		if (lock == null) { // 数据尚未加载，加载并上锁
			T enty = loadIfAbsentAndWait(id);
			lock = idLockMap.get(id);
			if (lock != null) {
				ThreadBoundProcessLocks.acquireLock(lock);
			}
			return enty;
		}
		ThreadBoundProcessLocks.acquireLock(lock);
		Object entity = idEntityMap.get(id);
		if (entity == null) { // 锁仍在表中表示仍在加载，否则已被删除
			return idLockMap.get(id) == lock ? waitEntyLoad(id) : null;
		}
		if (entity instanceof NullEntity) {
			return null;
		}
		return (T) entity;
	}

	/**
	 * Takes no lock, but still loads a missing id, which installs its lock.
	 */
	public T findByIdReadOnly(I id) {
		Object enty = idEntityMap.get(id);
		if (enty != null) {
			if (enty instanceof NullEntity) {
				return null;
			}
			return (T) enty;
		}
		return loadIfAbsentAndWait(id);
	}

	public T findByIdReadOnlyNoLoad(I id) {
		Object enty = idEntityMap.get(id);
		if (enty != null) {
			if (enty instanceof NullEntity) {
				return null;
			}
			return (T) enty;
		}
		return null;
	}

	/**
	 * Installs a fresh lock object, so a lock already held for this id is no longer the map's.
	 * There is no process check and no persistence call.
	 */
	protected void putUnsafe(T entity) {
		I id = getId(entity);
		idLockMap.put(id, new AtomicInteger());
		idEntityMap.put(id, entity);
	}

	/**
	 * Leaves idLockMap alone. If the id has no lock yet, the next findById still loads from
	 * persistence and overwrites this value.
	 */
	public T putNoLock(T entity) {
		I id = getId(entity);
		idEntityMap.put(id, entity);
		return entity;
	}

	public T put(T entity) {
		if (!ThreadBoundProcessContexts.inProcess()) {
			throw new CanNotGetAggregateWithoutProcessException();
		}
		I id = getId(entity);
		AtomicInteger newLock = new AtomicInteger();
		// putIfAbsent decides the case. An existing lock means the id is known, and a fresh lock
		// means this call is the first to add it.
		AtomicInteger lock = idLockMap.putIfAbsent(id, newLock);
		if (lock != null) { // 已有锁，那么直接写入数据
			ThreadBoundProcessLocks.acquireLock(lock);
			Object entityObj = idEntityMap.get(id);
			if (entityObj == null && idLockMap.get(id) == lock) { // 锁仍在表中表示仍在加载，等加载完
				waitEntyLoad(id);
				entityObj = idEntityMap.get(id);
			}
			// An existing real entity wins: put(B) on an id already holding A returns A, and B is
			// neither stored nor saved. Only a NullEntity is replaced.
			if (!(entityObj instanceof NullEntity)) {
				return (T) entityObj;
			}
			// 没有聚合根数据
			idEntityMap.put(id, entity);
		} else { // 之前无锁，已加新锁，写入数据
			// The new id is stored and saved without first asking persistence whether it already
			// exists.
			ThreadBoundProcessLocks.acquireLock(newLock);
			idEntityMap.put(id, entity);
		}
		if (persistence != null) {
			persistence.save(entity);
		}
		return entity;
	}

	public T loadIfAbsentAndWait(I id) {
		// The thread that installs the lock does the load and the others wait. A failing loader
		// removes the lock so a later call retries, but threads already waiting keep polling until
		// waitEntyLoad throws.
		if (idLockMap.putIfAbsent(id, new AtomicInteger()) == null) { // 尚未加载，那么加载
			if (persistence != null) {
				try {
					T enty = persistence.loadOne(id);
					idEntityMap.put(id, enty != null ? enty : new NullEntity());
					return enty;
				} catch (Exception e) {
					idLockMap.remove(id);
					throw new EntityLoadException(e);
				}
			}
			idEntityMap.put(id, new NullEntity());
			return null;
		}
		return waitEntyLoad(id);
	}

	private T waitEntyLoad(I id) {
		// 500 yields, then 500 parks of 1ns, then EntityLoadException when counter reaches 0.
		int counter = 1000;
		while (true) {
			Object enty = idEntityMap.get(id);
			if (enty != null) {
				if (enty instanceof NullEntity) {
					return null;
				}
				return (T) enty;
			} else {
				if (counter > 500) {
					--counter;
					Thread.yield();
				} else if (counter > 0) {
					--counter;
					LockSupport.parkNanos(1L);
				} else {
					throw new EntityLoadException();
				}
			}
		}
	}

	public T remove(T entity) {
		return removeById(getId(entity));
	}

	public T removeById(I id) {
		if (!ThreadBoundProcessContexts.inProcess()) {
			throw new CanNotGetAggregateWithoutProcessException();
		}
		AtomicInteger lock = idLockMap.get(id);
		if (lock == null) { // 锁都没有，表示对象不存在内存。 这境况下，直接返回null。表示不移除
			return null;
		}
		ThreadBoundProcessLocks.acquireLock(lock);
		// Persistence is removed before the lock entry. Dropping the lock lets waiters in findById
		// and put, which compare idLockMap.get(id) with their lock, see the id as gone. The caller
		// still holds the removed lock until its process ends.
		Object o = idEntityMap.remove(id);
		if (persistence != null) {
			persistence.remove(id);
		}
		idLockMap.remove(id);
		if (o instanceof NullEntity) {
			return null;
		}
		return (T) o;
	}

	public T removeByIdNoWait(I id) {
		// Same removal without the process check or the id lock.
		Object o = idEntityMap.remove(id);
		if (persistence != null) {
			persistence.remove(id);
		}
		idLockMap.remove(id);
		if (o instanceof NullEntity) {
			return null;
		}
		return (T) o;
	}

	protected abstract I getId(T entity);

	public Set<I> getIdSet() {
		// A copy that includes ids marked with NullEntity, as count does.
		return new HashSet<>(idEntityMap.keySet());
	}

	public boolean containsEntity(I id) {
		// Can trigger a load for an id not yet in memory.
		return findByIdReadOnly(id) != null;
	}

	public int count() {
		return idEntityMap.size();
	}

	public EntityCollectionPersistence<T, I> getPersistence() {
		return persistence;
	}

	public Map<I, Object> unmodifiableMap() {
		// A read-only view of the live map, whose values may be NullEntity markers.
		return Collections.unmodifiableMap(idEntityMap);
	}

}
