/*
 * Thrown when loading an entity fails or when waiting for another thread's load times out.
 */
package com.mimetia.framework.aggregate.repository;

public class EntityLoadException extends RuntimeException {

	private static final long serialVersionUID = -4790191272843851635L;

	public EntityLoadException() {
		super();
	}

	public EntityLoadException(Exception e) {
		super(e);
	}

}
