package com.mimetia.framework.aggregate.dao;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsynchronousPersistenceDao<T, I> {

	private ConcurrentHashMap<I, T> toPersistEntities;

	private ExecutorService persistenceThreadPool;

	protected AsynchronousPersistenceDao(int persistenceThreadPoolSize) {
		this.toPersistEntities = new ConcurrentHashMap<>();
		this.persistenceThreadPool = Executors.newFixedThreadPool(persistenceThreadPoolSize);
	}

	protected AsynchronousPersistenceDao(ExecutorService persistenceThreadPool) {
		this.toPersistEntities = new ConcurrentHashMap<>();
		this.persistenceThreadPool = persistenceThreadPool;
	}

	/**
	 * Entities still waiting to be saved are returned from the pending map, so a read never sees
	 * the older stored copy. Checked loader exceptions are rethrown unchecked.
	 */
	public T loadOne(I id, Callable<T> loadOneCall) {
		T entity = toPersistEntities.get(id);
		if (entity != null) {
			return entity;
		}
		try {
			return loadOneCall.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void commitSave(I id, T entity, Runnable savePersistenceCmd) {
		toPersistEntities.put(id, entity);
		final T committedEntity = entity;
		persistenceThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				T entity = toPersistEntities.get(id);
				if (entity == null) {
					return;
				}
				// Re-reads the map while holding the entity's monitor, and skips the save if the
				// entry was removed in the meantime. Only this commit's entity is removed after the
				// save, so a newer one committed meanwhile stays pending for its own task.
				synchronized (entity) {
					entity = toPersistEntities.get(id);
					if (entity == null) {
						return;
					}
					savePersistenceCmd.run();
					toPersistEntities.remove(id, committedEntity);
				}
			}
		});
	}

	/**
	 * Updates go straight to the pool and are not recorded in the pending map.
	 */
	protected void commitUpdate(Runnable updatePersistenceCmd) {
		persistenceThreadPool.execute(updatePersistenceCmd);
	}

}
