/*
 * Unchecked exception thrown by ProcessLock.acquireLock when its retry budget runs out.
 */
package com.mimetia.framework.aggregate.lock;

public class CanNotAcquireLockException extends RuntimeException {

	private static final long serialVersionUID = -5816598721238424298L;

}
