/*
 * List row summarizing a DownloadTask: name, status, label, dates, trial and frequency values, and
 * file counts. updateFromTask can be run again to refresh the row. Equality uses downloadId alone,
 * while ordering follows sortMode, so equal rows need not compare as 0.
 */
package com.daltano.wdm.model;

import com.daltano.wdm.core.model.DownloadTask;

import java.util.Date;

public class TaskEntry extends DownloadEntry implements Comparable {

	public Date createdDate, modifiedDate;
	public int trial, frequency, fileCount, completedCount, queueState;

	public TaskEntry(final DownloadTask task) {
		downloadId = task.getId();
		createdDate = task.getDate();
		updateFromTask(task);
	}

	// 1-2: by name, 3-4: by creation date
	public int compareByState(TaskEntry another) {
		int result = 0;
		// Any other sortMode makes every pair compare equal, leaving order to the sort.
		switch (sortMode) {
			case 1:
			case 2:
				result = name.compareTo(another.name);
				break;
			case 3:
			case 4:
				result = createdDate.compareTo(another.createdDate);
				break;
		}
		return result;
	}

	public void updateFromTask(DownloadTask task) {
		name = task.getName();
		queueState = task.getStatus();
		label = task.getLabel();
		modifiedDate = task.getDateExpired();
		trial = task.getTrial();
		frequency = task.getFrequency();
		fileCount = task.getItems().size();
		// Counts the task's items whose "state" field equals 8, using a Realm query on its item
		// list.
		completedCount = (int) task.getItems().where()
			.equalTo("state", 8)
			.count();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TaskEntry) {
			return ((TaskEntry) o).downloadId == downloadId;
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareByState((TaskEntry) o);
	}
}
