/*
 * Reads every active exclusion window attached to a job DAG when it is constructed, and afterwards
 * reports whether a Calendar time lies inside any of them. The query runs in the constructor on
 * the given connection. A SQL failure is logged and leaves whatever rows were already read,
 * possibly none, in which case isExcluded always returns false. Times are turned into yyyyMMddHHmm
 * numbers and checked against each window, with both ends included.
 */
package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.JDBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ExclusionJobDAG
{
    /**
     * Is a raw list of long[2] start and end pairs, written only while the object is constructed.
     */
    List periods = new ArrayList();
    private JDBCAccess jdbcAccess;

    public ExclusionJobDAG(String jobDagUID, JDBCAccess jdbcAccess)
    {
        this.jdbcAccess = jdbcAccess;
        loadPeriods(jobDagUID);
    }

    private void loadPeriods(String jobDagUID)
    {
        // Joins through JobDAGExclude with inner joins, so only active exclusions that have list
        // rows contribute. All such rows are kept.
        String sql = "SELECT * FROM JobDAGExclude je, ExcludeFrequency ef, ExcludeFrequencyList efl " +
                "WHERE je.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "AND efl.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "AND ef.Activate = '1' AND je.JobDAGUID = '" + escapeLiteral(jobDagUID) + "'";
        ResultSet rs = jdbcAccess.executeQuery(sql);
        try
        {
            while (rs.next())
            {
                long startTime = rs.getLong("StartTime");
                long endTime = rs.getLong("EndTime");
                long exclusion[] = { startTime, endTime };
                periods.add(exclusion);
            }
        }
        catch (SQLException e)
        {
            // The failure is recorded under the ExclusionFrequency logger and not rethrown.
            JCSLog.logException(ExclusionFrequency.class, e);
        }
        finally {
            try { rs.close(); } catch (SQLException e) {};
        }
    }

    public boolean isExcluded(Calendar time)
    {
        boolean isExcluded = false;
        if (periods.size() > 0)
        {
            long numericTime = toNumericTime(time);

            Iterator iterator = periods.iterator();
            while (iterator.hasNext())
            {
                long[] exclusion = (long[])iterator.next();
                // Is equivalent to start <= t <= end. A time exactly at either boundary counts as
                // excluded.
                isExcluded = (numericTime > exclusion[0] && numericTime < exclusion[1]) ||
                              numericTime == exclusion[0] || numericTime == exclusion[1];
                if (isExcluded)
                    break;
            }
        }
        return isExcluded;
    }

    /**
     * Gives the fifth of March 2024 at 09:05 as 202403050905. The long multiplier on the year
     * keeps the sum from overflowing an int.
     */
    public static long toNumericTime(Calendar time)
    {
        return (time.get(Calendar.YEAR) * 100000000L) +
               ((time.get(Calendar.MONTH)+1) * 1000000) +
                (time.get(Calendar.DATE) * 10000) +
                (time.get(Calendar.HOUR_OF_DAY) * 100) +
                time.get(Calendar.MINUTE);
    }

    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
