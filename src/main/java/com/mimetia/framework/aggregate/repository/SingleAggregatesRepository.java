/*
 * Holds at most one aggregate per class, keyed by class name. get requires an active process and
 * takes that class's lock, which stays held until the process ends. getReadOnly reads without
 * locking. put stores under the runtime class name, installs a fresh lock and checks no process.
 */
package com.mimetia.framework.aggregate.repository;

import com.mimetia.framework.aggregate.ctx.ThreadBoundProcessContexts;
import com.mimetia.framework.aggregate.lock.ThreadBoundProcessLocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleAggregatesRepository {

	private Map<String, Object> nameAggrMap = new ConcurrentHashMap<>();

	private ConcurrentMap<String, AtomicInteger> nameLockOfAggrMap = new ConcurrentHashMap<>();

	public <T> T get(Class<T> type) {
		if (!ThreadBoundProcessContexts.inProcess()) {
			throw new CanNotGetAggregateWithoutProcessException();
		}
		String typeName = type.getName();
		AtomicInteger lock = nameLockOfAggrMap.get(typeName);
		// Before any put there is no lock, so get returns null without locking.
		if (lock != null) {
			ThreadBoundProcessLocks.acquireLock(lock);
		}
		return (T) nameAggrMap.get(typeName);
	}

	public <T> T getReadOnly(Class<T> type) {
		return (T) nameAggrMap.get(type.getName());
	}

	public <T> void put(T aggr) {
		// Keyed by the runtime class: an instance of a subclass put here is not found by get with
		// the superclass type.
		String typeName = aggr.getClass().getName();
		nameAggrMap.put(typeName, aggr);
		nameLockOfAggrMap.put(typeName, new AtomicInteger());
	}

}
