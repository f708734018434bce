package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the host's TimeUtils: current date/time, calendar arithmetic and date texts. */
public class TimeUtils {

    /** Text layouts accepted by buildTimestamp, tried in this order (whole text must match). */
    private static final String[] FORMATOS = {
        "dd/MM/yyyy HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "dd/MM/yy", "ddMMyyyy"
    };

    public static Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The current date and time written with the SimpleDateFormat pattern given. */
    public static String getNow(String formato) {
        return new SimpleDateFormat(formato).format(new Date());
    }

    /** Today at 00:00:00.000 (local time zone), in milliseconds. */
    public static long getToday() {
        return clearTime(System.currentTimeMillis());
    }

    /** The same day at 00:00:00.000; null stays null. */
    public static Timestamp clearTime(Timestamp data) {
        return data == null ? null : new Timestamp(clearTime(data.getTime()));
    }

    /** time shifted by amount units of the Calendar field given (e.g. Calendar.DATE = 5, MONTH = 2). */
    public static long add(long time, int amount, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    /** time with the Calendar field given set to value (e.g. day of month 1). */
    public static long set(long time, int value, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(field, value);
        return c.getTimeInMillis();
    }

    /** The date plus dias days, time of day kept. */
    public static Timestamp dataAddDay(Timestamp data, int dias) {
        return new Timestamp(add(data.getTime(), dias, Calendar.DATE));
    }

    /** dd/MM/yyyy; null gives null. */
    public static String formataDDMMYYYY(Timestamp data) {
        return data == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    /** Compares the calendar dates only (time of day ignored): negative, zero or positive. */
    public static int compareOnlyDates(Timestamp a, Timestamp b) {
        return toLocalDate(a).compareTo(toLocalDate(b));
    }

    /** Whole calendar days from menor to maior, e.g. day 1 to day 4 gives 3. */
    public static long getDifference(Timestamp maior, Timestamp menor) {
        return ChronoUnit.DAYS.between(toLocalDate(menor), toLocalDate(maior));
    }

    /** Whole minutes from menor to maior. */
    public static long getDifferenceInMinutes(Timestamp maior, Timestamp menor) {
        return (maior.getTime() - menor.getTime()) / 60000L;
    }

    /** A minute count as an HHMM number: 90 gives 130 (one hour thirty); null gives null. */
    public static BigDecimal minutes2Time(BigDecimal minutos) {
        if (minutos == null) {
            return null;
        }
        long total = minutos.longValue();
        return BigDecimal.valueOf((total / 60) * 100 + total % 60);
    }

    /**
     * Reads a date/time text in dd/MM/yyyy[ HH:mm[:ss]], yyyy-MM-dd[ or 'T'HH:mm[:ss]] (an ISO
     * offset such as -03:00 is honoured) or epoch milliseconds. Null or blank gives null; any other
     * text throws IllegalArgumentException.
     */
    public static Timestamp buildTimestamp(String texto) {
        if (texto == null || texto.trim().length() == 0) {
            return null;
        }
        String t = texto.trim();
        for (String formato : FORMATOS) {
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                return new Timestamp(d.getTime());
            }
        }
        try {
            return new Timestamp(OffsetDateTime.parse(t).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            // tries the next form
        }
        if (t.matches("-?[0-9]{9,}")) {
            return new Timestamp(Long.parseLong(t));
        }
        throw new IllegalArgumentException("Data/hora inválida: " + texto);
    }

    private static long clearTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static LocalDate toLocalDate(Timestamp data) {
        return data.toLocalDateTime().toLocalDate();
    }
}
