/*
 * Thrown when a locking repository call runs while the thread is not in a process.
 */
package com.mimetia.framework.aggregate.repository;

public class CanNotGetAggregateWithoutProcessException extends RuntimeException {

	private static final long serialVersionUID = -7933104589692560760L;

}
