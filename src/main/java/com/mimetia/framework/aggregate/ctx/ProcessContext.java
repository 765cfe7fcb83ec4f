/*
 * Holds a process's started flag and its attached ProcessMonitor, exposed through plain getters
 * and setters.
 */
package com.mimetia.framework.aggregate.ctx;

public class ProcessContext {

	private boolean started;

	private ProcessMonitor monitor;

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public ProcessMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(ProcessMonitor monitor) {
		this.monitor = monitor;
	}

}
