package com.daltano.wdm.model;

/**
 * Ordered and matched by name alone. taskCount, queueCount and scheduleCount play no part, and name must
 * be non-null.
 */
public class NamedEntry extends DownloadEntry implements Comparable {

	public int queueCount;
	public int taskCount, scheduleCount;

	public NamedEntry(String name, int taskCount, int queueCount, int scheduleCount) {
		this.name = name;
		this.taskCount = taskCount;
		this.queueCount = queueCount;
		this.scheduleCount = scheduleCount;
	}

	public int compareByName(NamedEntry another) {
		return name.compareTo(another.name);
	}

	@Override
	public int compareTo(Object o) {
		return compareByName((NamedEntry) o);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NamedEntry && name.equals(((NamedEntry) o).name);
	}
}
