/*
 * Checks the Vietnamese text helpers, number parsing and formatting, and special-character
 * detection. It also checks SUtils.formatDateTime, which gives relative text for recent times,
 * time with part of day and weekday a few days back, and a full date for old times.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TextAndNumberTest {

    @Test
    public void vietnameseSignsAreKeptOrRemoved() {
        // Leading spaces are trimmed, a run of spaces becomes one, and "!" is dropped, while the
        // marks stay.
        assertEquals("Xin chào", SSignUtils.normalize("  Xin  chào!"));
        // Marks, including on Đ, are removed, letters are lower-cased, the space becomes the given
        // '-', and "!" is dropped.
        assertEquals("da-nang", SSignUtils.removeSign("Đà Nẵng!", '-'));
        assertTrue(SSignUtils.hasSign("chào"));
        assertFalse(SSignUtils.hasSign("chao"));
    }

    @Test
    public void numbersParseWithDefaultsAndFormatWithSeparators() {
        // Groups of three digits are separated by commas; 999 and 0 need none.
        assertEquals("1,234,567", SNumberUtils.normalize(1234567));
        assertEquals("999", SNumberUtils.normalize(999));
        assertEquals("0", SNumberUtils.normalize(0));
        assertEquals(12, SNumberUtils.getInt("12", 0));
        assertEquals(5, SNumberUtils.getInt("x", 5));
        // A null or unparsable input gives the default.
        assertEquals(7, SNumberUtils.getLong((String) null, 7));
        assertEquals(3, SNumberUtils.getInt((Integer) null, 3));
    }

    @Test
    public void specialCharactersAreFound() {
        // Letters, digits and underscore pass, while a space or a slash counts as special.
        assertFalse(SUtils.checkSpecialChar("abc_1"));
        assertTrue(SUtils.checkSpecialChar("a b"));
        assertTrue(SUtils.checkSpecialChar("a/b"));
    }

    @Test
    public void dateTimeIsRelativeWhenRecent() {
        long now = System.currentTimeMillis();
        // The extra 500 ms keeps the gap past the whole minute, so rounding down gives exactly 5.
        assertEquals("5 phút trước", SUtils.formatDateTime(now - 5 * 60 * 1000 - 500));
        assertEquals("2 tiếng trước", SUtils.formatDateTime(now - 2 * 3600 * 1000 - 500));
        // An old date reads HH:mm dd/MM/yyyy; GregorianCalendar months start at 0, so 0 is
        // January.
        assertEquals("08:05 02/01/2020", SUtils.formatDateTime(new GregorianCalendar(2020, 0, 2, 8, 5).getTimeInMillis()));
    }

    @Test
    public void noonReadsTwelveOnThePartOfDayClock() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 30);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one indexes the weekday names.
        String weekday = SUtils.VIETNAMESE_WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals("12:30 trưa " + weekday, SUtils.formatDateTime(day.getTimeInMillis()));
        day.set(Calendar.HOUR_OF_DAY, 13);
        day.set(Calendar.MINUTE, 5);
        // 13:05 reads 01:05 on a 12-hour clock, with the same part-of-day word as 12:30.
        assertEquals("01:05 trưa " + weekday, SUtils.formatDateTime(day.getTimeInMillis()));
    }
}
