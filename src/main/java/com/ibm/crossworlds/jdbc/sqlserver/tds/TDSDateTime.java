package com.ibm.crossworlds.jdbc.sqlserver.tds;

import com.ibm.crossworlds.jdbc.base.BaseExceptions;
import com.ibm.crossworlds.jdbc.sqlserver.SQLServerLocalMessages;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * The server's datetime: days since 1900-01-01 and 1/300 second ticks since midnight, in the
 * range 1753-01-01 to 9999-12-31.
 */
public class TDSDateTime
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private static final LocalDateTime DAY_ZERO = LocalDateTime.of(1900, 1, 1, 0, 0);
    private static final int TICKS_PER_DAY = 300 * 86400;

    /** Rejects a timestamp outside the datetime range with 7012. */
    static void validateTimestamp(BaseExceptions exceptions, Timestamp value) throws SQLException
    {
        int year = value.toLocalDateTime().getYear();
        if (year < 1753 || year > 9999)
            throw exceptions.getException(SQLServerLocalMessages.INVALID_YEAR, new String[] {value.toString()});
    }

    /** {days, ticks}, the ticks rounded to the nearest 1/300 second. */
    static int[] toDaysFraction(Timestamp value)
    {
        LocalDateTime time = value.toLocalDateTime();
        int days = (int) ChronoUnit.DAYS.between(DAY_ZERO.toLocalDate(), time.toLocalDate());
        int ticks = (int) ((time.toLocalTime().toNanoOfDay() * 3 + 5000000) / 10000000);
        if (ticks == TICKS_PER_DAY)
            return new int[] {days + 1, 0};
        return new int[] {days, ticks};
    }

    static Timestamp toTimestamp(int days, int ticks)
    {
        return Timestamp.valueOf(DAY_ZERO.plusDays(days).plusNanos((ticks * 10L + 1) / 3 * 1000000));
    }
}
