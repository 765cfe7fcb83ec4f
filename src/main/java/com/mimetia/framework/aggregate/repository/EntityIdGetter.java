/*
 * Extracts an entity's id, which AsynchronousEntityCollectionPersistence uses to key saves.
 */
package com.mimetia.framework.aggregate.repository;

public interface EntityIdGetter<T, I> {

	I getId(T entity);

}
