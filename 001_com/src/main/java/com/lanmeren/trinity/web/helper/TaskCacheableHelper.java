/*
 * Turns name filters into one set of job, job-flow and DAG uids, and Spring caches each lookup
 * step under its own cache name. The main entry point first narrows the search to the matching
 * category uids. It then runs the three name lookups as parallel fork-join tasks and unions their
 * results. Each name lookup adds the category uids as a filter when there are any; otherwise it
 * queries by name alone.
 */
package com.lanmeren.trinity.web.helper;

import com.lanmeren.trinity.lib.api.JobAPI;
import com.lanmeren.trinity.lib.api.JobCategoryAPI;
import com.lanmeren.trinity.lib.api.JobDAGAPI;
import com.lanmeren.trinity.lib.api.JobFlowAPI;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class TaskCacheableHelper {
    @Autowired
    private JobCategoryAPI jobCategoryAPI;
    @Autowired
    private JobAPI jobAPI;
    @Autowired
    private JobFlowAPI jobFlowAPI;
    @Autowired
    private JobDAGAPI jobDAGAPI;

    /**
     * Results are cached per combination of the five arguments. ForkJoinTask.adapt wraps the
     * callable, so an SQLException thrown inside a task comes out of join as a RuntimeException,
     * not as the declared SQLException.
     */
    @Cacheable("loadJobAndFlowUidsByFilters")
    public Set<String> loadJobAndFlowUidsByFilters(String busEntityName, String categoryName, String jobName, String jobFlowName, String jobDAGName) throws SQLException {
        Set<String> categoryUids = new HashSet<>();
        if (StringUtils.isNotBlank(busEntityName) || StringUtils.isNotBlank(categoryName)) {
            categoryUids.addAll(loadJobCategoryUidsByBusEntityNameAndCategoryName(busEntityName, categoryName));
            // A category filter was given but nothing matched it, so no job, flow or DAG can match
            // either. Returning here avoids lookups that would drop the category filter because
            // the uid set is empty.
            if (categoryUids.isEmpty()) {
                return Collections.emptySet();
            }
        }
        // When all three names are blank, every lookup runs, so the result covers all jobs, flows
        // and DAGs in the matched categories, or whatever a blank-name query returns when no
        // category filter was given.
        boolean isAllBlank = StringUtils.isBlank(jobName) && StringUtils.isBlank(jobFlowName) && StringUtils.isBlank(jobDAGName);
        ForkJoinTask<Set<String>> jobUids = ForkJoinTask.adapt(() -> {
                    // Skips the job lookup when jobName is blank and some other name was given; a
                    // whitespace-only jobName still runs the lookup if categories were matched.
                    // Example: jobName "" with jobFlowName "etl" gives an empty job set while the
                    // flow task still queries.
                    if (!StringUtils.isNotBlank(jobName) && !(!categoryUids.isEmpty() && StringUtils.isNotEmpty(jobName)) && !isAllBlank) {
                        return Collections.<String>emptySet();
                    }
                    return loadJobUidsByJobNameAndCategoryUids(jobName, categoryUids);
                })
                .fork();

        ForkJoinTask<Set<String>> flowUids = ForkJoinTask.adapt(() -> {
                    if (!StringUtils.isNotBlank(jobFlowName) && !(!categoryUids.isEmpty() && StringUtils.isNotEmpty(jobFlowName)) && !isAllBlank) {
                        return Collections.<String>emptySet();
                    }
                    return loadJobFlowUidsByFlowNameAndCategoryUids(jobFlowName, categoryUids);
                })
                .fork();

        ForkJoinTask<Set<String>> dagUids = ForkJoinTask.adapt(() -> {
                    if (!StringUtils.isNotBlank(jobDAGName) && !(!categoryUids.isEmpty() && StringUtils.isNotEmpty(jobDAGName)) && !isAllBlank) {
                        return Collections.<String>emptySet();
                    }
                    return loadJobDAGUidsByDAGNameAndCategoryUids(jobDAGName, categoryUids);
                })
                .fork();

        // join waits for each forked task to finish, and merging into one set collapses any uid
        // that appears more than once.
        Set<String> jobAndFlowUids = new HashSet<>();
        jobAndFlowUids.addAll(jobUids.join());
        jobAndFlowUids.addAll(flowUids.join());
        jobAndFlowUids.addAll(dagUids.join());

        return jobAndFlowUids;
    }

    @Cacheable("loadJobCategoryUidsByBusEntityNameAndCategoryName")
    public Set<String> loadJobCategoryUidsByBusEntityNameAndCategoryName(String busEntityName, String categoryName) throws SQLException {
        // A blank filter becomes the "%" wildcard, so when only busEntityName "sales" is given,
        // the lookup matches every category of that business entity.
        if (StringUtils.isBlank(busEntityName)) {
            busEntityName = "%";
        }
        if (StringUtils.isBlank(categoryName)) {
            categoryName = "%";
        }

        return jobCategoryAPI.getCategoriesByBusEntityNameAndCategoryName(busEntityName, categoryName).stream().map(jobCategoryDTO -> jobCategoryDTO.categoryuid).collect(Collectors.toSet());
    }

    @Cacheable("loadJobUidsByJobNameAndCategoryUids")
    public Set<String> loadJobUidsByJobNameAndCategoryUids(String jobName, Set<String> categoryUids) throws SQLException {
        // With no category uids, the name is passed through unchanged, blank or not. With
        // categories, a blank name widens to "%" so that all jobs in those categories are
        // returned.
        if (categoryUids.isEmpty()) {
            return jobAPI.getJobsByJobName(jobName).stream().map(jobDTO -> jobDTO.jobuid).collect(Collectors.toSet());
        }
        if (StringUtils.isBlank(jobName)) {
            jobName = "%";
        }
        return jobAPI.getJobsByJobNameAndCategoryUids(jobName, categoryUids).stream().map(jobDTO -> jobDTO.jobuid).collect(Collectors.toSet());
    }

    @Cacheable("loadJobFlowUidsByFlowNameAndCategoryUids")
    public Set<String> loadJobFlowUidsByFlowNameAndCategoryUids(String flowName, Set<String> categoryUids) throws SQLException {
        if (categoryUids.isEmpty()) {
            return jobFlowAPI.getJobFlowsByFlowName(flowName).stream().map(JobFlowDTO::getJobflowuid).collect(Collectors.toSet());
        }
        if (StringUtils.isBlank(flowName)) {
            flowName = "%";
        }
        return jobFlowAPI.getJobFlowsByFlowNameAndCategoryUids(flowName, categoryUids).stream().map(JobFlowDTO::getJobflowuid).collect(Collectors.toSet());
    }

    @Cacheable("loadJobDAGUidsByDAGNameAndCategoryUids")
    public Set<String> loadJobDAGUidsByDAGNameAndCategoryUids(String dagName, Set<String> categoryUids) throws SQLException {
        if (categoryUids.isEmpty()) {
            return jobDAGAPI.getJobDAGsByDAGName(dagName).stream().map(JobDAGDTO::getJobdaguid).collect(Collectors.toSet());
        }
        if (StringUtils.isBlank(dagName)) {
            dagName = "%";
        }
        return jobDAGAPI.getJobDAGsByDAGNameAndCategoryUids(dagName, categoryUids).stream().map(JobDAGDTO::getJobdaguid).collect(Collectors.toSet());
    }
}
