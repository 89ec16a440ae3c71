/*
 * A time bucket at one granularity (the span: global, hour, day, month or year) with an int
 * packing used as a key. Instances come from epoch millis, a packed int, a copy or a D/M/YYYY
 * string; toInt and getInt pack, toMillis gives the bucket start, and incre and dif step and
 * measure in whole spans. Every calendar step uses the zone named by config.timezone, so keys and
 * millis depend on that setting. traverseTime walks consecutive keys between two ints;
 * traverseTimeSpan emits the five keys covering one instant.
 */
package common.utils;

import common.utils.config.SConfig;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeIndex {
    /**
     * Span codes, stored in bits 26 and up of the packed int.
     */
    public static final byte[] SPANS = {1, 2, 3, 4, 5};
    public static final byte GLOBAL = 1, HOUR = 2, DAY = 3, MONTH = 4, YEAR = 5;
    /**
     * Packed layout: hour bits 0-4, day 5-9, month 10-13 (1-12), year 14-25 (up to 4095), span
     * above.
     */
    public byte span;
    public int year;
    public byte month, day, hour;

    /**
     * A GLOBAL span fills no field; a YEAR span sets only the year, so month stays 0.
     */
    public TimeIndex(long millis, byte timespan) {
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(SConfig.getString("config.timezone")));
        gc.setTimeInMillis(millis);
        span = timespan;
        // finer spans fall through to fill every coarser field as well
        switch (this.span) {
            case HOUR:
                this.hour = (byte) gc.get(GregorianCalendar.HOUR_OF_DAY);
            case DAY:
                this.day = (byte) gc.get(GregorianCalendar.DAY_OF_MONTH);
            case MONTH:
                this.month = (byte) (gc.get(GregorianCalendar.MONTH) + 1);
            case YEAR:
                this.year = gc.get(GregorianCalendar.YEAR);
        }
        // MONTH and YEAR buckets carry day 1 so their keys point at the first day.
        if (this.span == MONTH || this.span == YEAR) {
            this.day = 1;
        }
    }

    /**
     * Inverse of toInt; fields with no meaning for the span decode as whatever bits the key holds.
     */
    public TimeIndex(int timeindex) {
        this.hour = (byte) (timeindex % 32);
        this.day = (byte) ((timeindex >> 5) % 32);
        this.month = (byte) ((timeindex >> 10) % 16);
        this.year = (timeindex >> 14) % 4096;
        this.span = (byte) (timeindex >> 26);
    }

    public TimeIndex(TimeIndex tIndex) {
        this.hour = tIndex.hour;
        this.day = tIndex.day;
        this.month = tIndex.month;
        this.year = tIndex.year;
        this.span = tIndex.span;
    }

    /**
     * Example: span 2, year 1, month 2, day 3, hour 4 packs to 134236260, and the int constructor
     * reads back the same five fields.
     */
    public int toInt() {
        return (((this.span << 12 | this.year) << 4 | this.month) << 5 | this.day) << 5 | this.hour;
    }

    /**
     * Packs this time as a key for another span: fields finer than that span become 0, day becomes
     * 1; GLOBAL matches no case and gives year 0, month 0, day 1, hour 0.
     */
    public int getInt(byte span) {
        int h = 0, d = 1, m = 0, y = 0;
        switch (span) {
            case HOUR:
                h = this.hour;
            case DAY:
                d = this.day;
            case MONTH:
                m = this.month;
            case YEAR:
                y = this.year;
                break;
        }
        return (((span << 12 | y) << 4 | m) << 5 | d) << 5 | h;
    }

    /**
     * Every field from year down to millisecond is set, so nothing from the calendar's creation
     * time remains.
     */
    public long toMillis() {
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(SConfig.getString("config.timezone")));
        gc.set(GregorianCalendar.YEAR, this.year);
        // A year index keeps month 0 in its key; it starts in January.
        gc.set(GregorianCalendar.MONTH, this.span == TimeIndex.YEAR ? 0 : this.month - 1);
        gc.set(GregorianCalendar.DAY_OF_MONTH, this.day);
        gc.set(GregorianCalendar.HOUR_OF_DAY, this.hour);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        return gc.getTimeInMillis();
    }

    /**
     * Whole spans from subTime to this, using this object's span for both.
     */
    public int dif(TimeIndex subTime) {
        if (this.span == TimeIndex.MONTH) {
            // Example: year 1 month 3 day 5 minus year 1 month 1 day 10 gives 2 months, less 1
            // because day 5 comes before day 10, so 1.
            return ((this.year - subTime.year) * 12)
                    + (this.month - subTime.month)
                    + (this.day < subTime.day || (this.day == subTime.day && this.hour < subTime.hour) ? -1 : 0);
        } else if (this.span == TimeIndex.YEAR) {
            return (this.year - subTime.year) +
                    (this.month < subTime.month || (this.month == subTime.month && (this.day < subTime.day ||
                            (this.day == subTime.day && this.hour < subTime.hour))) ? -1 : 0);
        } else {
            long difValue = this.toMillis() - subTime.toMillis();
            switch (this.span) {
                case TimeIndex.HOUR:
                    // Integer division truncates a partial hour toward zero.
                    return (int) (difValue / (60 * 60 * 1000));
                case TimeIndex.DAY:
                    // Rounded, since a day across a daylight saving change is 23 or 25 hours
                    return (int) Math.round(difValue / 86400000.0);
                default:
                    // A GLOBAL span returns the raw millisecond difference cast to int.
                    return (int) difValue;
            }
        }
    }

    /**
     * Moves the bucket by value spans; a negative value moves back.
     */
    public void incre(int value) {
        if (this.span == TimeIndex.GLOBAL) {
            return;
        }
        // A year index keeps month 0 in its key, so only its year moves.
        if (this.span == TimeIndex.YEAR) {
            this.year += value;
            return;
        }
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(SConfig.getString("config.timezone")));
        gc.set(GregorianCalendar.YEAR, this.year);
        gc.set(GregorianCalendar.MONTH, this.month - 1);
        gc.set(GregorianCalendar.DAY_OF_MONTH, this.day);
        gc.set(GregorianCalendar.HOUR_OF_DAY, this.hour);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        switch (this.span) {
            case TimeIndex.HOUR:
                gc.add(GregorianCalendar.HOUR_OF_DAY, value);
                break;
            case TimeIndex.DAY:
                gc.add(GregorianCalendar.DAY_OF_MONTH, value);
                break;
            case TimeIndex.MONTH:
                gc.add(GregorianCalendar.MONTH, value);
                break;
        }
        // Reading back every field applies calendar rollover, so day 31 of a 31-day month plus one
        // day becomes day 1 of the next month.
        this.hour = (byte) gc.get(GregorianCalendar.HOUR_OF_DAY);
        this.day = (byte) gc.get(GregorianCalendar.DAY_OF_MONTH);
        this.month = (byte) (gc.get(GregorianCalendar.MONTH) + 1);
        this.year = gc.get(GregorianCalendar.YEAR);
    }

    /**
     * Calls fn with each packed key from from to to inclusive, stepping in from's span; if to is
     * earlier, fn is never called.
     */
    public static void traverseTime(int from, int to, SFunction<Object, Integer> fn) {
        TimeIndex f = new TimeIndex(from);
        TimeIndex t = new TimeIndex(to);
        // The end key is packed with the start's span so the two ints compare on equal terms.
        t.span = f.span;
        int endTarget = t.toInt();
        // Fields are packed most significant first (span, year, month, day, hour), so within one
        // span a larger int is a later bucket.
        for (int cur = f.toInt(); cur <= endTarget; cur = f.toInt()) {
            fn.run(cur);
            // A global index does not step, so its single key is visited once.
            if (f.span == TimeIndex.GLOBAL) {
                break;
            }
            f.incre(1);
        }
    }

    /**
     * Keys for the instant's hour, day, month, year and global buckets, in that order.
     */
    public static void traverseTimeSpan(long timeMillis, SFunction<Object, Integer> fn) {
        TimeIndex t = new TimeIndex(timeMillis, TimeIndex.HOUR);
        fn.run(t.getInt(TimeIndex.HOUR));
        fn.run(t.getInt(TimeIndex.DAY));
        fn.run(t.getInt(TimeIndex.MONTH));
        fn.run(t.getInt(TimeIndex.YEAR));
        fn.run(t.getInt(TimeIndex.GLOBAL));
    }

    @Override
    public String toString() {
        return "TimeIndex{" + "span=" + this.span + ", year=" + this.year + ", month=" + this.month + ", day=" + this.day + ", hour=" + this.hour + '}';
    }

    /**
     * Expects D/M/YYYY; returns null when a part is missing or not a number.
     */
    public static TimeIndex parseFrom_DDMMYYYY(String time) {
        String[] p = time.split("\\/");
        // Starts from an all-zero index; hour and span are then set explicitly.
        TimeIndex tIndex = new TimeIndex(0);
        try {
            tIndex.hour = 0;
            tIndex.day = Byte.parseByte(p[0]);
            tIndex.month = Byte.parseByte(p[1]);
            tIndex.year = Integer.parseInt(p[2]);
            tIndex.span = TimeIndex.DAY;
            return tIndex;
        } catch (Exception ex) {
            return null;
        }
    }
}
