/*
 * Storage contract the repositories delegate to: load by id, save an entity, remove by id.
 */
package com.mimetia.framework.aggregate.repository;

public interface EntityCollectionPersistence<T, I> {

	T loadOne(I id);

	void save(T entity);

	void remove(I id);

}
