/*
 * Loads the exclusion windows linked to one job when it is constructed, then answers whether a
 * given time falls in any of them. The constructor queries at once on the supplied connection, so
 * that connection must be usable before construction. If the query fails, the error is logged and
 * the object keeps only the rows read so far. With no rows, no time is excluded.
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

public class ExclusionJob
{
    /**
     * Holds long[]{start, end} windows and is filled only by loadPeriods.
     */
    List periods = new ArrayList();
    private JDBCAccess jdbcAccess;

    public ExclusionJob(String jobUid, JDBCAccess jdbcAccess)
    {
        this.jdbcAccess = jdbcAccess;
        loadPeriods(jobUid);
    }

    private void loadPeriods(String jobUid)
    {
        // Every matching row is kept, unlike the frequency lookup, so all windows linked to the
        // job apply. The inner joins skip any exclusion that has no list rows.
        String sql = "SELECT * FROM JobExclude je, ExcludeFrequency ef, ExcludeFrequencyList efl " +
                "WHERE je.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "AND efl.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "AND ef.Activate='1' AND je.JobUID = '" + escapeLiteral(jobUid) + "'";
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
            // Errors are logged under ExclusionFrequency.class and then swallowed, so construction
            // still succeeds.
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
                // Both ends count as inside the window, and the first matching window ends the
                // scan.
                isExcluded = (numericTime > exclusion[0] && numericTime < exclusion[1]) ||
                              numericTime == exclusion[0] || numericTime == exclusion[1];
                if (isExcluded)
                    break;
            }
        }
        return isExcluded;
    }

    /**
     * Uses the same yyyyMMddHHmm encoding as ExclusionFrequency.toNumericTime. Both must stay
     * identical for stored windows to compare the same way everywhere.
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
