/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.mimetia.framework.aggregate.ctx;

public class ProcessMonitor {

}
