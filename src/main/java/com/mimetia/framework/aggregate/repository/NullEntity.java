/*
 * Marker stored in place of an entity to record that an id has none.
 */
package com.mimetia.framework.aggregate.repository;

public class NullEntity {

}
