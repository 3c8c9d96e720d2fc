/*
 * Catalogue of dotted subject strings, one per constant. valueOfOrNull turns a subject string back
 * into its constant by scanning values() and matching the stored string, not the constant name.
 */
package com.lanmeren.trinity.streamjob.nats.enumobj;

public enum Subjects {

    SDM_STAT_PLUGINREC	("sdm.stat.pluginrec"),
    SDM_STAT_JOB("sdm.stat.job"),
    SDM_STATUS_JOB("sdm.status.job"),
    SDM_TASK_JOB("sdm.task.job"),
    SDM_STATUS_BROKER("sdm.status.broker"),
    SDM_API_STATISTIC("sdm.api.statistic"),
    SDM_API_PUBLISH("sdm.api.publish"),
    SDM_ALERT_MINOR("sdm.alert.minor"),
    SDM_ALERT_ALL("sdm.alert.*"),
    SDM_ALERT_MAJOR("sdm.alert.major"),
    SDM_ALERT_CRITICAL("sdm.alert.critical"),
    SDM_SLOTMSG_JOB("sdm.slotmsg.job"),
    SDM_CLIENT_UPDATE_ALL("sdm.client.update.*");

    Subjects(String Subjectname) {
        this.Subjectname = Subjectname;
    }

    private final String Subjectname;

    /**
     * Exact, case-sensitive match: "sdm.alert.minor" finds SDM_ALERT_MINOR, never SDM_ALERT_ALL,
     * since wildcard constants match only their literal "*" text; unknown or null input returns
     * null.
     */
    public static Subjects valueOfOrNull(String name) {
        for (Subjects subject : values()) {
            if (subject.getSubjectname().equals(name)) {
                return subject;
            }
        }
        return null;
    }

	public String getSubjectname() {
		return Subjectname;
	}

}
