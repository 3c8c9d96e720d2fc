/*
 * Declares lookups that return JobStepDM rows as lists: all rows, or rows filtered by step uid,
 * step name or job name.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.JobStepDM;

import java.util.List;

public abstract interface JobStepDMDAO {

    public abstract List<JobStepDM> queryAll();

    public abstract List<JobStepDM>  queryByJobStepUid(String JobStepUid);

    public abstract List<JobStepDM> queryByJobStepName(String jobstepname);

    public abstract List<JobStepDM> queryByJobName(String jobname);
}
