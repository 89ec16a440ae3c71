/*
 * Records wall-clock start and end times in milliseconds for named categories and can print each
 * event to a logger or to standard output. Start and end times live in two maps keyed by category,
 * and actionList records every category that has been started. startLog must come before endLog
 * for a category; ending one that was never started only prints a warning. Starting a category
 * again overwrites its start time.
 */
package common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SProfiler {

    /**
     * Snapshot of one category's times as returned by getData.
     */
    public class ProfilerData {

        public String category;
        public String profiler;
        public long start;
        public long end;
    }
    Map<String, Long> start;
    Map<String, Long> end;
    List<String> actionList;
    boolean dump;
    boolean dumpStart;
    String name;
    Logger logger;

    public SProfiler(String profilerName, boolean dumpToLog) {
        this.dump = dumpToLog;
        this.dumpStart = true;
        start = new HashMap<String, Long>();
        end = new HashMap<String, Long>();
        actionList = new ArrayList<String>();
        // The time and random suffix tell apart instances that share a profiler name in the
        // output.
        this.name = profilerName + "#" + System.currentTimeMillis() + (int) (Math.random() * 100000);
        // With dumpToLog false the logger stays null, but nothing is printed either, since dump is
        // false.
        if (dumpToLog) {
            logger = Logger.getLogger("profiler");
        }
    }
    
    /**
     * This constructor always prints; with a null logger output goes to standard output. dumpStart
     * is not set here, so it keeps its default of false and start events stay silent until
     * setDumpStart(true).
     */
    public SProfiler(String profilerName, Logger _logger) {
        dump = true;
        this.logger = _logger;
        start = new HashMap<String, Long>();
        end = new HashMap<String, Long>();
        actionList = new ArrayList<String>();
        this.name = profilerName;
    }

    public void setDumpStart(boolean value) {
        dumpStart = value;
    }

    public void startLog(String category) {
        long now = System.currentTimeMillis();
        if (!actionList.contains(category)) {
            actionList.add(category);
        }
        start.put(category, now);
        // dumpStart gates only the start messages; end messages depend on dump alone.
        if (this.dump && dumpStart) {
            if (logger == null) {
                System.out.println("[Profiler - " + name + "] Start log - " + category + " " + now);
            } else {
                logger.info("[Profiler - " + name + "] Start log - " + category + " " + now);
            }
        }
    }

    public void endLog(String category) {
        long now = System.currentTimeMillis();
        if (!actionList.contains(category)) {
            if (this.dump) {
                if (logger == null) {
                    System.out.println("[Profiler - " + name + "] End log - " + category + " NEED A START");
                } else {
                    logger.info("[Profiler - " + name + "] End log - " + category + " NEED A START");
                }
            }
        } else {
            end.put(category, now);
            if (this.dump) {
                if (logger == null) {
                    // The elapsed time uses the most recent start of the category, for example a
                    // start at 1000 and an end at 1250 prints 250 ms.
                    System.out.println("[Profiler - " + name + "] End log - " + category + " " + now + " Elapsed time: " + (now - start.get(category)) + " ms");
                } else {
                    logger.info("[Profiler - " + name + "] End log - " + category + " " + now + " Elapsed time: " + (now - start.get(category)) + " ms");
                }
            }
        }
    }

    /**
     * Prints a separator line only; the recorded times are kept.
     */
    public void clear() {
        if (this.dump) {
            if (logger == null) {
                System.out.println("---------------------------------------------------------------------------");
            } else {
                logger.info("---------------------------------------------------------------------------");
            }
        }
    }

    /**
     * Returns null for a category that was never started.
     */
    public ProfilerData getData(String category) {
        if (!actionList.contains(category)) {
            return null;
        }
        ProfilerData result = new ProfilerData();
        result.category = category;
        result.profiler = this.name;
        result.start = start.get(category);
        result.end = end.get(category);
        return result;
    }

    /**
     * Returns -1 if the category was never started and -2 if it was started but never ended;
     * otherwise the milliseconds between the stored start and end, for example 1250 - 1000 = 250.
     */
    public long getExcution(String category) {
        if (!start.containsKey(category)) {
            return -1;
        }

        if (!end.containsKey(category)) {
            return -2;
        }

        return (end.get(category) - start.get(category));
    }
}
