package com.daltano.wdm.model;

/**
 * Ordered and matched by name alone. segments, parts and finishedParts play no part, and name must
 * be non-null.
 */
public class NamedEntry extends DownloadEntry implements Comparable {

	public int parts;
	public int segments, finishedParts;

	public NamedEntry(String name, int segments, int parts, int finishedParts) {
		this.name = name;
		this.segments = segments;
		this.parts = parts;
		this.finishedParts = finishedParts;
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
