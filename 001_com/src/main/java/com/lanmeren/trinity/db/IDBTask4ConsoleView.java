/*
 * Holds the SQL and the method contract for loading task rows into a console view, either as a
 * tree for given task uids or job, flow or DAG uids, or as an all-tasks view filtered by name
 * patterns. The tree view strings carry a text placeholder inside an IN list that must be replaced
 * before the SQL is prepared. The filtered strings use only ordinary JDBC ? markers, bound in the
 * order they appear. Every query first collapses Task rows with PostgreSQL's DISTINCT ON and
 * returns the same columns in the same order. Implementations write into a map the caller passes
 * in instead of returning a value.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Interface fields are implicitly public static final and its methods implicitly public abstract,
 * so the explicit modifiers below change nothing; the SQL constants are shared compile-time
 * strings that any implementation can use.
 */
public interface IDBTask4ConsoleView
{
    // Placeholder inside the IN (...) lists of the tree view queries
    static final String SQL_CONST_PARAMS = "%%SQL_PARAM%%";

    /**
     * Tree view query for an explicit set of task uids. cte_task keeps one Task row for each
     * JobAndFlowUID, TaskType, TaskDate and TaskTime combination; the ORDER BY has to start with
     * exactly those DISTINCT ON keys or PostgreSQL rejects the query. cte_txdate then gathers
     * transaction dates for those uids from the job, flow and DAG date tables, and UNION drops
     * repeated (tempuid, TXDate) pairs. The outer SELECT returns TX.TXDate from those tables, not
     * the TXDate column stored on Task. Because the join is LEFT, a task with no date row is still
     * returned with a null TXDate, and a uid with several distinct dates yields one output row per
     * date. The string cannot be prepared until SQL_CONST_PARAMS has been replaced, since the
     * placeholder text is not valid SQL.
     */
    static final String SQL_TREEVIEW_BY_TASKUID = 
			"WITH cte_task AS " +
			"(" +
			"SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError," +
			" T.RerunStep, T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," + 
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" WHERE T.TaskUID IN (" + SQL_CONST_PARAMS + ")" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime" +
			")," +
			" cte_txdate AS" +
			" (" +
			" SELECT T.JobAndFlowUID AS tempuid, J.TXDate FROM JobTxDate J" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid" +
			" UNION" +
			" SELECT JF.jobflowuid AS tempuid, JF.TXDate FROM jobflowtxdate JF" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = JF.jobflowuid" +
			" UNION" +
			" SELECT JD.jobdaguid AS tempuid, JD.TXDate FROM jobdagtxdate JD" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = JD.jobdaguid" +
			")" +
			"SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus," +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, TX.TXDate, T.BypassError, T.RerunStep," +
			" T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM cte_task T" +
			" LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";

    /**
     * Same shape as the task uid query, but it filters on T.JobAndFlowUID instead of T.TaskUID, so
     * the values put in place of the placeholder are job or flow uids. Here cte_txdate unions only
     * JobTxDate and jobflowtxdate. A DAG uid passed here therefore keeps its tasks, but its TXDate
     * comes back null unless the same uid also appears in one of those two tables.
     */
    static final String SQL_TREEVIEW_BY_JOBANDFLOWUID =
			"WITH cte_task AS" +
			" (" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError," +
			" T.RerunStep, T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" WHERE T.JobAndFlowUID IN (" + SQL_CONST_PARAMS + ")" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime" +
			")," +
			" cte_txdate AS" +
			" (" +
			" SELECT T.JobAndFlowUID as tempuid, J.TXDate from JobTxDate J" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid" +
			" UNION" +
			" SELECT JF.jobflowuid AS tempuid, JF.TXDate FROM jobflowtxdate JF" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = JF.jobflowuid" +
			")" +
			" SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus," +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, TX.TXDate, T.BypassError, T.RerunStep," +
			" T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM cte_task T" +
			" LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";

    /**
     * Counterpart of the job and flow query for DAGs. It uses the same JobAndFlowUID IN filter,
     * but cte_txdate unions JobTxDate with jobdagtxdate instead of jobflowtxdate. Flow uids passed
     * here therefore get a null TXDate unless they also have a JobTxDate row.
     */
    static final String SQL_TREEVIEW_BY_JOBANDDAGUID =
			"WITH cte_task AS" +
			" (" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError," +
			" T.RerunStep, T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" WHERE T.JobAndFlowUID IN (" + SQL_CONST_PARAMS + ")" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime" +
			")," +
			" cte_txdate AS" +
			" (" +
			" SELECT T.JobAndFlowUID AS tempuid, J.TXDate FROM JobTxDate J" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = J.jobuid" +
			" UNION" +
			" SELECT JD.jobdaguid AS tempuid, JD.TXDate FROM jobdagtxdate JD" +
			" INNER JOIN cte_task T ON T.JobAndFlowUID = JD.jobdaguid" +
			")" +
			"SELECT T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID, T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus," +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, TX.TXDate, T.BypassError, T.RerunStep," +
			" T.DownStream, T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency," +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM cte_task T" +
			" LEFT JOIN cte_txdate TX ON TX.tempuid = T.JobAndFlowUID";
	
		/**
		 * All-view query filtered by job category name, with one ? bound as a LIKE pattern, so %
		 * and _ act as wildcards and a value without them matches the name exactly. cte_job
		 * collects the uids of jobs, flows and DAGs in a matching category, plus the member jobs
		 * of matching flows and DAGs through view_flowmapjob and view_dagmapjob. For those member
		 * jobs only the flow's or DAG's category is checked, not the job's own. UNION keeps each
		 * uid once, so the final join cannot repeat a Task row for a uid reached by more than one
		 * branch. Unlike the tree view queries, TXDate here is read from Task itself. Read as
		 * bits, the suffixes of the seven COND constants match the filters each one binds: 1 for
		 * category, 2 for business entity and 4 for domain, so COND_1 binds only category.
		 */
		static final String SQL_ALL_VIEW_CTE_COND_1 =
			"WITH cte_category AS" +
			" (" +
			" SELECT C.categoryuid AS categoryuid FROM jobcategory C" +
			" WHERE C.categoryname LIKE ? " +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J " +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " +
			" UNION " +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" UNION " +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobflow JF " +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid " +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobdag JD " +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
	
	    /**
	     * Filters by business entity name alone, with one LIKE ? marker. cte_category holds every
	     * category linked through busentitycategory to any entity whose name matches, so a
	     * category shared by two matching entities appears twice. The duplicates only multiply
	     * rows inside the cte_job branches, and UNION removes them again. The rest of the query,
	     * including the flow and DAG member expansion, is identical to COND_1.
	     */
	    static final String SQL_ALL_VIEW_CTE_COND_2 =
			"WITH cte_category AS" +
			" (" +
			" SELECT BC.categoryuid AS categoryuid FROM busentity B " +
			" INNER JOIN busentitycategory BC ON BC.busentityuid = B.busentityuid " +
			" WHERE B.busentityname LIKE ?" +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J " +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " +
			" UNION " +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" UNION " +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobflow JF " +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid " +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobdag JD " +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
		/**
		 * Combines business entity and category filters, so 1 + 2 = 3 in the suffix pattern. Two
		 * markers are bound in textual order: first the business entity pattern, then the category
		 * pattern. A category qualifies only when its own name matches and it is linked to at
		 * least one entity whose name matches. For example, with entity pattern 'Sales%' and
		 * category pattern '%', this returns every category linked to any entity whose name starts
		 * with Sales.
		 */
		static final String SQL_ALL_VIEW_CTE_COND_3 =
			"WITH cte_category AS" +
			" (" +
			" SELECT C.categoryuid AS categoryuid FROM jobcategory C " +
			" INNER JOIN busentitycategory BC ON BC.categoryuid = C.categoryuid" +
			" INNER JOIN busentity B ON B.busentityuid = BC.busentityuid" +
			" WHERE B.busentityname LIKE ? AND C.categoryname LIKE ? " +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J" +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid" +
			" UNION" +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" UNION" +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" UNION" +
			" SELECT C.jobuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid" +
			" UNION" +
			" SELECT C.jobuid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
	
		/**
		 * Filters by domain name alone, suffix 4, with one LIKE ? marker. The table and its name
		 * column are written in double quotes, as the SQL text requires, because domain and name
		 * can clash with SQL keywords. Jobs, flows and DAGs are matched on their own domainuid,
		 * while member jobs reached through a flow or DAG are matched on the domain of that flow
		 * or DAG.
		 */
		static final String SQL_ALL_VIEW_CTE_COND_4 =
			"WITH cte_domain AS" +
			" (" +
			" SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? " +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J " +
			" INNER JOIN cte_domain D ON D.domainuid = J.domainuid " +
			" UNION " +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid" +
			" UNION " +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobflow JF " +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid " +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobdag JD " +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
	
		/**
		 * Domain plus category, suffix 4 + 1 = 5, bound in the order domain pattern, then category
		 * pattern. Each branch of cte_job joins both CTEs against the same row, so a job, flow or
		 * DAG must match the category and the domain at once. A job that matches only one of the
		 * two is left out, unless it is reached as a member of a flow or DAG that matches both.
		 */
		static final String SQL_ALL_VIEW_CTE_COND_5 =
			"WITH cte_domain AS" +
			" (" +
			" SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? " +
			")," +
			" cte_category AS" +
			" (" +
			" SELECT C.categoryuid AS categoryuid FROM jobcategory C " +
			" WHERE C.categoryname LIKE ? " +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J " +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " +
			" INNER JOIN cte_domain D ON D.domainuid = J.domainuid " +
			" UNION " +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid" +
			" UNION " +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobflow JF " +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid " +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobdag JD " +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
		/**
		 * Domain plus business entity, suffix 4 + 2 = 6, with the domain pattern bound first and
		 * the entity pattern second. cte_category is built exactly as in COND_2, and the cte_job
		 * branches apply the paired domain and category joins of COND_5.
		 */
		static final String SQL_ALL_VIEW_CTE_COND_6 =
			"WITH cte_domain AS" +
			" (" +
			" SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? " +
			")," +
			" cte_category AS" +
			" (" +
			" SELECT BC.categoryuid AS categoryuid FROM busentity B " +
			" INNER JOIN busentitycategory BC ON BC.busentityuid = B.busentityuid " +
			" WHERE B.busentityname LIKE ?)" +
			" , cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J " +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid " +
			" INNER JOIN cte_domain D ON D.domainuid = J.domainuid " +
			" UNION " +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid" +
			" UNION " +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobflow JF " +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid " +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid " +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid " +
			" UNION " +
			" SELECT C.jobuid AS tempuid FROM jobdag JD " +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
	    /**
	     * Applies all three filters, suffix 4 + 2 + 1 = 7, with three markers bound in the order
	     * domain, business entity, category. cte_category combines the category and entity
	     * conditions from COND_3, and every cte_job branch also requires the domain match from
	     * COND_4. None of the COND constants covers the case where no filter is given.
	     */
	    static final String SQL_ALL_VIEW_CTE_COND_7 =
			"WITH cte_domain AS" +
			" (" +
			" SELECT D.domainuid AS domainuid FROM \"domain\" D WHERE D.\"name\" LIKE ? " +
			")," +
			" cte_category AS" +
			" (" +
			" SELECT C.categoryuid AS categoryuid FROM jobcategory C " +
			" INNER JOIN busentitycategory BC ON BC.categoryuid = C.categoryuid" +
			" INNER JOIN busentity B ON B.busentityuid = BC.busentityuid" +
			" WHERE B.busentityname LIKE ? AND C.categoryname LIKE ? " +
			")," +
			" cte_flowjob AS" +
			" (" +
			" SELECT JFJ.jobflowuid, JFJ.jobuid FROM view_flowmapjob JFJ" +
			")," +
			" cte_dagjob AS" +
			" (" +
			" SELECT JDJ.jobdaguid, JDJ.jobuid FROM view_dagmapjob JDJ" +
			")," +
			" cte_job AS" +
			" (" +
			" SELECT J.jobuid AS tempuid FROM job J" +
			" INNER JOIN cte_category C ON C.categoryuid = J.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = J.domainuid" +
			" UNION" +
			" SELECT JF.jobflowuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_category C ON C.categoryuid = JF.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid" +
			" UNION" +
			" SELECT JD.jobdaguid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_category C ON C.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			" UNION" +
			" SELECT C.jobuid AS tempuid FROM jobflow JF" +
			" INNER JOIN cte_flowjob C ON C.jobflowuid = JF.jobflowuid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JF.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JF.domainuid" +
			" UNION" +
			" SELECT C.jobuid AS tempuid FROM jobdag JD" +
			" INNER JOIN cte_dagjob C ON C.jobdaguid = JD.jobdaguid" +
			" INNER JOIN cte_category CT ON CT.categoryuid = JD.categoryuid" +
			" INNER JOIN cte_domain D ON D.domainuid = JD.domainuid" +
			")" +
			" SELECT DISTINCT ON (T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime) T.TaskUID, T.RunningCount, T.TaskType, T.JobAndFlowUID," +
			" T.FrequencyUID, T.TaskDate, T.TaskTime, T.JCSStatus, " +
			" T.TaskStatus, T.StartDate, T.StartTime, T.EndDate, T.EndTime, T.TXDate, T.BypassError, T.RerunStep, T.DownStream, " +
			" T.Reason, T.UpstreamUID, T.UpstreamStatus, T.FlowTaskUID, T.FlowUID, T.FlowLevel, T.FlowDependency, " +
			" T.Priority, T.TimeWindowBegin, T.TimeWindowEnd, T.ExternalID, T.WOID, T.UpstreamSync, T.RefJobUID, T.ConfirmJob" +
			" FROM Task T" +
			" INNER JOIN cte_job J ON J.tempuid = T.jobandflowuid" +
			" ORDER BY T.JobAndFlowUID, T.TaskType, T.TaskDate, T.TaskTime";
	
	
	/**
	 * Loads tasks for the given task uids and writes them into result instead of returning a
	 * collection. The task uid tree view query above has the matching IN list filter on TaskUID.
	 * Any SQLException from the database is passed to the caller, since the contract declares it.
	 */
	public void getTaskByTaskUuids(Connection connection, Set<String> setUuids, 
			Map<String, Map<String, Object>> result,
			boolean bRecursive) throws SQLException;
	
    /**
     * Lookup by job or flow uid, with the same map-filling contract as getTaskByTaskUuids. Its
     * filter matches the JobAndFlowUID IN list of SQL_TREEVIEW_BY_JOBANDFLOWUID.
     */
    public void getTaskByJobAndFlowUID(Connection connection, Set<String> setUuids, 
			Map<String, Map<String, Object>> result,
			boolean bRecursive) throws SQLException;

	/**
	 * Lookup by job or DAG uid, with the same contract again. SQL_TREEVIEW_BY_JOBANDDAGUID is the
	 * constant whose date sources, JobTxDate and jobdagtxdate, match this kind of uid.
	 */
	public void getTaskByJobAndDAGUID(Connection connection, Set<String> setUuids, 
			Map<String, Map<String, Object>> result,
			boolean bRecursive) throws SQLException;

    /**
     * Fills result from the all-view side. Its three name parameters line up with the three filter
     * kinds bound by the SQL_ALL_VIEW_CTE_COND constants: domain, business entity and category.
     * Unlike the tree view lookups, it takes no uid set and no recursion flag.
     */
    public void getFilteredAllViewMap(Connection connection, 
			Map<String, Map<String, Object>> result,
			String domainName,
			String busEntityName,
			String categoryName) throws SQLException;

}
