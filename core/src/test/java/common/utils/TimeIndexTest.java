/*
 * Configures SConfig with the Asia/Ho_Chi_Minh zone from a temp INI file, then checks TimeIndex.
 * TimeIndex packs an instant into an int key at hour, day, month, year or global span. The tests
 * build instants in that zone through millis and round-trip keys through toInt. They step with
 * incre, measure with dif, and collect the keys that traverseTime and traverseTimeSpan pass to a
 * callback.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import common.utils.config.SConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimeIndexTest {

    /**
     * Must match the timezone written to the config, or millis and TimeIndex would place hour and
     * day boundaries differently.
     */
    static final ZoneId ZONE = ZoneId.of("Asia/Ho_Chi_Minh");

    @BeforeClass
    public static void configureZone() throws Exception {
        File file = File.createTempFile("config", ".ini");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "[config]\ntimezone = Asia/Ho_Chi_Minh\n");
        // Runs once before any test, so every TimeIndex here uses the configured zone.
        SConfig.init(file.getPath());
    }

    /**
     * Epoch millis at the start of the given hour in ZONE; month here is 1-based.
     */
    static long millis(int year, int month, int day, int hour) {
        return ZonedDateTime.of(year, month, day, hour, 0, 0, 0, ZONE).toInstant().toEpochMilli();
    }

    /**
     * Collects, in order, each key that traverseTime passes to the callback between two packed
     * keys.
     */
    static List<Integer> traverse(int from, int to) {
        List<Integer> keys = new ArrayList<>();
        TimeIndex.traverseTime(from, to, new SFunction<Object, Integer>(null) {
            @Override
            public void run(Integer key) {
                keys.add(key);
            }
        });
        return keys;
    }

    @Test
    public void indexFromMillisPacksAndUnpacks() {
        // Uses 10:30 so the hour index must round down to 10:00.
        long time = millis(2024, 3, 15, 10) + 30 * 60 * 1000;
        TimeIndex hour = new TimeIndex(time, TimeIndex.HOUR);
        // Rebuilding from the packed int gives back the same span and fields.
        assertEquals("TimeIndex{span=2, year=2024, month=3, day=15, hour=10}", new TimeIndex(hour.toInt()).toString());
        assertEquals(millis(2024, 3, 15, 10), hour.toMillis());
        // getInt at a coarser span must equal an index built directly at that span.
        assertEquals(new TimeIndex(time, TimeIndex.DAY).toInt(), hour.getInt(TimeIndex.DAY));
        assertEquals(new TimeIndex(time, TimeIndex.MONTH).toInt(), hour.getInt(TimeIndex.MONTH));
        assertEquals(new TimeIndex(time, TimeIndex.YEAR).toInt(), hour.getInt(TimeIndex.YEAR));
    }

    @Test
    public void parsedDateKeepsItsMonth() {
        assertEquals(millis(2024, 3, 15, 0), TimeIndex.parseFrom_DDMMYYYY("15/3/2024").toMillis());
        assertNull(TimeIndex.parseFrom_DDMMYYYY("15/3"));
    }

    @Test
    public void increStepsAcrossBoundariesAndDifCountsWholeUnits() {
        TimeIndex day = new TimeIndex(millis(2024, 2, 28, 0), TimeIndex.DAY);
        // 2024 is a leap year, so two days from 28 Feb pass 29 Feb and land on 1 Mar.
        day.incre(2);
        assertEquals(new TimeIndex(millis(2024, 3, 1, 0), TimeIndex.DAY).toInt(), day.toInt());
        // From 1 Mar back to 28 Feb counts 2 whole days.
        assertEquals(2, day.dif(new TimeIndex(millis(2024, 2, 28, 0), TimeIndex.DAY)));

        TimeIndex month = new TimeIndex(millis(2024, 12, 1, 0), TimeIndex.MONTH);
        // December plus one month rolls over to January of the next year.
        month.incre(1);
        assertEquals(new TimeIndex(millis(2025, 1, 1, 0), TimeIndex.MONTH).toInt(), month.toInt());

        TimeIndex year = new TimeIndex(millis(2024, 6, 1, 0), TimeIndex.YEAR);
        year.incre(1);
        assertEquals(new TimeIndex(millis(2025, 6, 1, 0), TimeIndex.YEAR).toInt(), year.toInt());

        TimeIndex march = new TimeIndex(millis(2024, 3, 15, 0), TimeIndex.MONTH);
        march.day = 15;
        TimeIndex january = new TimeIndex(millis(2024, 1, 20, 0), TimeIndex.MONTH);
        january.day = 20;
        // 15 March is one whole month after 20 January, not two, because the 15th comes before the
        // 20th.
        assertEquals(1, march.dif(january));
    }

    @Test
    public void traverseTimeVisitsEachYearOrDayOnce() {
        List<Integer> years = new ArrayList<>();
        for (int y = 2024; y <= 2027; y++) {
            years.add(new TimeIndex(millis(y, 5, 1, 0), TimeIndex.HOUR).getInt(TimeIndex.YEAR));
        }
        // Year keys from 2024 to 2027 inclusive are visited once each, in order.
        assertEquals(years, traverse(years.get(0), years.get(3)));

        TimeIndex from = new TimeIndex(millis(2024, 12, 30, 0), TimeIndex.DAY);
        TimeIndex to = new TimeIndex(millis(2025, 1, 2, 0), TimeIndex.DAY);
        // 30 Dec to 2 Jan counts both ends across the year change: 30, 31, 1 and 2, so 4 keys.
        assertEquals(4, traverse(from.toInt(), to.toInt()).size());
    }

    /**
     * The time limit fails the test if traversing from a global key to itself never ends.
     */
    @Test(timeout = 5000)
    public void yearIndexStartsInJanuaryAndAGlobalKeyIsVisitedOnce() {
        // A year index maps to 1 January 00:00 in ZONE, not to the month of the instant.
        assertEquals(millis(2024, 1, 1, 0), new TimeIndex(millis(2024, 6, 1, 0), TimeIndex.YEAR).toMillis());
        int global = new TimeIndex(millis(2024, 6, 1, 0), TimeIndex.HOUR).getInt(TimeIndex.GLOBAL);
        assertEquals(Arrays.asList(global), traverse(global, global));
    }

    @Test
    public void traverseTimeSpanGivesEveryBucketOfAnInstant() {
        long time = millis(2024, 3, 15, 10);
        TimeIndex hour = new TimeIndex(time, TimeIndex.HOUR);
        List<Integer> keys = new ArrayList<>();
        TimeIndex.traverseTimeSpan(time, new SFunction<Object, Integer>(null) {
            @Override
            public void run(Integer key) {
                keys.add(key);
            }
        });
        // The expected order is hour, day, month, year, then global.
        assertEquals(Arrays.asList(hour.toInt(), hour.getInt(TimeIndex.DAY), hour.getInt(TimeIndex.MONTH),
                hour.getInt(TimeIndex.YEAR), hour.getInt(TimeIndex.GLOBAL)), keys);
    }
}
