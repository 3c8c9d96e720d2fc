/*
 * Loads exclusion windows for a frequency from the database and removes scheduled Calendar times
 * that fall inside them. Each window is a long[]{start, end} pair compared against the
 * yyyyMMddHHmm number from toNumericTime, so stored values must use the same digits, and both ends
 * count as excluded. getExclusionPeriods uses a connection the caller supplies, rethrows SQL
 * errors and keeps every row. findExclusionPeriod and removeExcludedTimesForFrequency take a
 * pooled connection themselves, retrying every two seconds until one is connected, and keep only
 * the first row. removeExcludedTimes filters a list with windows that are already loaded.
 */
package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for interrogating Exclusion frequencies.
 */
public class ExclusionFrequency
{
    /**
     * Loads the active exclusion periods of the given frequency, including the global ones.
     * @return The List of long arrays[starttime, endtime]
     */
    public static List getExclusionPeriods(JDBCAccess jdbc, String frequencyUID) throws SQLException
    {
        // This is a raw List of long[2] arrays holding start and end.
        List periods = new ArrayList();

        // The LEFT JOINs keep an active exclusion that has no list rows. Its StartTime and EndTime
        // are then SQL NULL, which getLong reads as 0, giving a {0, 0} window. The 'global'
        // exclusion is included whether or not it is linked to this frequency, and it appears once
        // per FreqExclude link. Such duplicates do not change any filtering result. escapeLiteral
        // doubles quotes so that a UID containing a quote stays inside the SQL literal.
        String sql = "SELECT ef.ExcludeFrequencyUID, ef.ExcludeFrequencyName, ef.description, " +
                "efl.seq, efl.starttime, efl.endtime " +
                "FROM ExcludeFrequency ef LEFT JOIN ExcludeFrequencyList efl " +
                "ON efl.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "LEFT JOIN FreqExclude fe " +
                "ON fe.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                "WHERE ef.Activate = '1' AND " +
                "(fe.FrequencyUID = '" + escapeLiteral(frequencyUID) + "' OR " +
                "ef.ExcludeFrequencyUID = 'global')";

        ResultSet rs = jdbc.executeQuery(sql);
        try
        {
            while (rs.next())
            {
                // JDBC matches column labels without regard to case, so "StartTime" finds the
                // selected efl.starttime.
                long startTime = rs.getLong("StartTime");
                long endTime = rs.getLong("EndTime");
                long exclusion[] = { startTime, endTime };
                periods.add(exclusion);
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally {
            // Errors on close are swallowed so they cannot replace the exception being rethrown or
            // the list being returned.
            try { rs.close(); } catch (SQLException e) {};
        }
        return periods;
    }

    /** Loads the first active exclusion period of the given frequency,
     * waiting until a database connection is available.
     *
     * @param frequencyUID
     */
    public static List findExclusionPeriod(String frequencyUID)
    {
        List periods = new ArrayList();

        JDBCAccess jdbc = null;
        ResultSet rs = null;

        // The loop ends as soon as a connected connection has been used, even if its query then
        // failed. A SQL error therefore gives a logged message and an empty list, not a retry.
        while (jdbc == null)
        {
            jdbc = ConnectionPool.getInstance().getConnection(ExclusionFrequency.class);
            if (jdbc.isConnected())
            {
                try
                {
                    String sql = "SELECT * FROM FreqExclude fe, ExcludeFrequency ef, ExcludeFrequencyList efl " +
                             "WHERE fe.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                             "AND efl.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                             "AND ef.Activate='1' AND fe.FrequencyUID='" + escapeLiteral(frequencyUID) + "'";
                    rs = jdbc.executeQuery(sql);
                    // The query has no ORDER BY, so which window is taken as the first row depends
                    // on the database's row order.
                    while (rs != null && rs.next())
                    {
                        long startTime = rs.getLong("StartTime");
                        long endTime = rs.getLong("EndTime");
                        long exclusion[] = { startTime, endTime };
                        periods.add(exclusion);
                        break; // only the first row is used.
                    }
                }
                catch (SQLException e)
                {
                    JCSLog.logException(ExclusionFrequency.class, e);
                }
                finally {
                    if (rs != null) try { rs.close(); } catch (SQLException e) {};
                    // The connection goes back to the pool in finally, so it is returned even when
                    // the query throws.
                    ConnectionPool.getInstance().releaseConnection(ExclusionFrequency.class, jdbc);
                }
            }
            else
            {
                // Jdbc not available, put it back immediately.
                ConnectionPool.getInstance().releaseConnection(ExclusionFrequency.class, jdbc);
                // Setting this back to null keeps the outer loop retrying after the pause.
                jdbc = null;
                // Catching the interrupt clears the thread's interrupt flag. The loop therefore
                // just logs and keeps waiting for a connection.
                try { Thread.sleep(2000); } catch (InterruptedException e) {
                    JCSLog.logMessage(2, ExclusionFrequency.class,
                            "Interrupted.");
                }
            }
        }

        return periods;
    }

    /**
     * Removes the given exclued times FROM the list of times.
     * @param exclusions The List of long arrays[starttime, endtime]
     */
    public static void removeExcludedTimes(List exclusions,
                                           List times)
    {
        // With no windows, the times list is left unchanged.
        if (exclusions.size() > 0)
        {
            // Matches are collected and removed afterwards, which avoids changing the list while
            // it is being iterated. removeAll uses Calendar.equals, so every entry equal to a
            // matched time is removed, including duplicates.
            List exculded = new ArrayList();
            Iterator iterator = times.iterator();
            while (iterator.hasNext())
            {
                Calendar current = (Calendar)iterator.next();
                long numericTime = toNumericTime(current);
                Iterator exclusionIterator = exclusions.iterator();
                while (exclusionIterator.hasNext())
                {
                    long exclusion[] = (long[])exclusionIterator.next();
                    // This test is the same as start <= t <= end. The window {202403051200,
                    // 202403051300} excludes 12:00, 12:30 and 13:00, but not 13:01.
                    boolean isExcluded = (numericTime > exclusion[0] && numericTime < exclusion[1]) ||
                                          numericTime == exclusion[0] || numericTime == exclusion[1];
                    if (isExcluded)
                    {
                        exculded.add(current);
                        // One matching window is enough, so the remaining windows are not checked
                        // for this time.
                        break;
                    }
                }
            }
            times.removeAll(exculded);
        }
    }

    /**
     * Removes FROM the list of times those that fall within the first active
     * exclusion period of the given frequency.
     * @param times The List of Calendar times
     */
    public static void removeExcludedTimesForFrequency(String frequencyUID,
                                                       List times)
    {
        // Fetches the single first-row window in the same way as findExclusionPeriod, then filters
        // in the same way as removeExcludedTimes.
        List exclusions = new ArrayList();

        JDBCAccess jdbc = null;
        ResultSet rs = null;

        while (jdbc == null)
        {
            jdbc = ConnectionPool.getInstance().getConnection(ExclusionFrequency.class);
            if (jdbc.isConnected())
            {
                try
                {
                    String sql = "SELECT * FROM FreqExclude fe, ExcludeFrequency ef, ExcludeFrequencyList efl " +
                             "WHERE fe.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                             "AND efl.ExcludeFrequencyUID = ef.ExcludeFrequencyUID " +
                             "AND ef.Activate='1' AND fe.FrequencyUID='" + escapeLiteral(frequencyUID) + "'";
                    rs = jdbc.executeQuery(sql);
                    while (rs != null && rs.next())
                    {
                        long startTime = rs.getLong("StartTime");
                        long endTime = rs.getLong("EndTime");
                        long exclusion[] = { startTime, endTime };
                        exclusions.add(exclusion);
                        break; // only the first row is used.
                    }
                }
                catch (SQLException e)
                {
                    JCSLog.logException(ExclusionFrequency.class, e);
                }
                finally {
                    if (rs != null) try { rs.close(); } catch (SQLException e) {};
                    ConnectionPool.getInstance().releaseConnection(ExclusionFrequency.class, jdbc);
                }
            }
            else
            {
                // Jdbc not available, put it back immediately.
                ConnectionPool.getInstance().releaseConnection(ExclusionFrequency.class, jdbc);
                jdbc = null;
                try { Thread.sleep(2000); } catch (InterruptedException e) {
                    JCSLog.logMessage(2, ExclusionFrequency.class,
                            "Interrupted.");
                }
            }
        }

        // If the lookup failed or found no rows, no times are removed.
        if (exclusions.size() > 0)
        {
            List exculded = new ArrayList();
            Iterator iterator = times.iterator();
            while (iterator.hasNext())
            {
                Calendar current = (Calendar)iterator.next();
                long numericTime = toNumericTime(current);
                Iterator exclusionIterator = exclusions.iterator();
                while (exclusionIterator.hasNext())
                {
                    long exclusion[] = (long[])exclusionIterator.next();
                    boolean isExcluded = (numericTime > exclusion[0] && numericTime < exclusion[1]) ||
                                numericTime == exclusion[0] || numericTime == exclusion[1];
                    if (isExcluded)
                    {
                        exculded.add(current);
                        break;
                    }
                }
            }
            times.removeAll(exculded);
        }
    }

    /**
     * Packs the date and time as yyyyMMddHHmm, so numeric order matches time order. The fifth of
     * March 2024 at 14:07 gives 202400000000 + 3000000 + 50000 + 1400 + 7 = 202403051407. The year
     * term uses a long multiplier because 2024 × 10^8 would overflow an int. Seconds are ignored.
     */
    public static long toNumericTime(Calendar time)
    {
        return (time.get(Calendar.YEAR) * 100000000L) +
               ((time.get(Calendar.MONTH)+1) * 1000000) +
                (time.get(Calendar.DATE) * 10000) +
                (time.get(Calendar.HOUR_OF_DAY) * 100) +
                time.get(Calendar.MINUTE);
    }

    /**
     * Doubles each single quote. A null stays null, and string concatenation then puts the text
     * null into the query.
     */
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
