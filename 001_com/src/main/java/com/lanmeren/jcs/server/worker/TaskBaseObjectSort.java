/*
 * Comparator over TaskBaseObject that puts tasks into an urgent group and an ordinary group and
 * sorts each by a different key order: time first for ordinary tasks, priority first for urgent
 * ones.
 */
package com.lanmeren.jcs.server.worker;

import java.util.Comparator;

/**
 * Priority 100 or higher without status X sorts ahead of lower priorities and of status X tasks.
 * Those are ordered among themselves by the time branch.
 */
public class TaskBaseObjectSort implements Comparator {
	public int compareTasks(TaskBaseObject task1, TaskBaseObject task2) {
		// When both tasks are ordinary, the earlier stamp wins. Status X tasks use the adjusted
		// end stamp and others the scheduled stamp, so an X task that ended at E with a 10-minute
		// interval sorts as E plus 10 minutes. Ties go to the higher priority, then to the lower
		// sequence number.
		if (((task1.getPriority() < 100) || task1.isTaskStatusX()) && ((task2.getPriority() < 100) || task2.isTaskStatusX())) {
			long stamp1 = 0;
			long stamp2 = 0;
				stamp1 = task1.isTaskStatusX() ? task1.getEndStampAdjusted() : task1.getScheduledStamp();
				stamp2 = task2.isTaskStatusX() ? task2.getEndStampAdjusted() : task2.getScheduledStamp();

			if (stamp1 < stamp2)
				return -1;
			if (stamp1 > stamp2)
				return 1;
			if (task1.getPriority() < task2.getPriority())
				return 1;
			if (task1.getPriority() > task2.getPriority())
				return -1;
			int seqNo1 = task1.getSequenceNo();
			int seqNo2 = task2.getSequenceNo();
			if (seqNo1 < seqNo2)
				return -1;
			if (seqNo1 > seqNo2)
				return 1;

			return 0;
		} else if (task1.getPriority() >= 100 && !task1.isTaskStatusX() && (task2.getPriority() < 100 || task2.isTaskStatusX()))
			return -1;
		else if (task2.getPriority() >= 100 && !task2.isTaskStatusX() && (task1.getPriority() < 100 || task1.isTaskStatusX()))
			return 1;
		else if (task1.getPriority() >= 100 && task2.getPriority() >= 100) {
			// When both are urgent, the higher priority comes first, so 200 sorts before 150. Only
			// then do the earlier scheduled stamp and the lower sequence number decide.
			if (task1.getPriority() < task2.getPriority())
				return 1;
			if (task1.getPriority() > task2.getPriority())
				return -1;
			long stamp1 = task1.getScheduledStamp();
			long stamp2 = task2.getScheduledStamp();
			if (stamp1 < stamp2)
				return -1;
			if (stamp1 > stamp2)
				return 1;
			int seqNo1 = task1.getSequenceNo();
			int seqNo2 = task2.getSequenceNo();
			if (seqNo1 < seqNo2)
				return -1;
			if (seqNo1 > seqNo2)
				return 1;

			return 0;
		}
		return 0;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareTasks((TaskBaseObject) o1, (TaskBaseObject) o2);
	}

}
