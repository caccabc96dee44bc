/*
 * Sends every log call through one static path that drops it when logging is off or below a
 * minimum level, tells an optional listener, and then calls the matching android.util.Log method
 * by reflection. Each public nested subclass of Logger stands for one category and declares its
 * own static getTag, so its d, e, i, v and w methods log under that category's tag. init collects
 * the category names by reflecting over those subclasses and caches a bracketed, space-padded tag
 * for each in a shared map. Until init runs, tags fall back to the bare category word. A stopwatch
 * category times keyed sections, and a separate visualizer passes module/value pairs to registered
 * listeners.
 */
package com.brinovo.android.backspin.common.log;

import android.util.Log;

import com.brinovo.android.backspin.common.utils.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract and made only of static members, so it is never instantiated. Its subclasses serve only
 * as category namespaces whose static getTag hides this one.
 */
public abstract class Logger {

    private static final String LOG_TAG_PREFIX = "BCKSPN";
    /**
     * Parameter type lists for Class.getMethod. They choose between the two-argument (tag,
     * message) and three-argument (tag, message, throwable) overloads of the android.util.Log
     * methods.
     */
    private static final Class[] PARAM_STRING_STRING = new Class[]{String.class, String.class};
    private static final Class[] PARAM_STRING_STRING_THROWABLE = new Class[]{String.class, String.class, Throwable.class};
    /**
     * Format applied to each padded category name in fillMapWithFormattedTags; the padded name
     * replaces %s inside the brackets.
     */
    private static final String LOG_TAG_FORMAT = "BCKSPN [%s]";
    /**
     * At most one listener. While it is null, logInAndroid builds no LogEntry objects at all.
     */
    private static LogEntryListener sLogEntryListener;
    /**
     * Master switch, checked first in logInAndroid. When it is false, every level is dropped,
     * ERROR included, and the listener hears nothing.
     */
    private static boolean sActive = true;
    /**
     * Minimum level that reaches the listener and the Android log. With the INFO default, VERBOSE
     * (0) and DEBUG (1) calls are discarded until this is lowered.
     */
    private static DebugLevels sDebugLevelVisibility = DebugLevels.INFO;
    /**
     * Fully qualified because inside Logger the simple name Map refers to the nested Logger.Map
     * class. It maps each category name to its formatted tag and stays empty until init;
     * isAlreadyInitialized tests that emptiness.
     */
    private static java.util.Map<String, String> sCategoriesFormatted = new HashMap<String, String>();

    /**
     * Logs under the "general" category because this is Logger's own getTag. Stopwatch declares no
     * d of its own, so Stopwatch.d resolves to this method and also logs as "general".
     */
    public static void d(String message) {
        logTagMessage(DebugLevels.DEBUG, getTag(), message);
    }

    public static void e(String message) {
        logTagMessage(DebugLevels.ERROR, getTag(), message);
    }

    /**
     * Pads every name up to the length of the longest so that tags line up in log output; spaces
     * is the shortfall. The longest collected names (analytics, proximity, stopwatch) have 9
     * characters, so "gps" gets 6 spaces, spread by the StringUtil helper, and "proximity" gets 0.
     * A duplicate name overwrites its own map entry.
     */
    private static void fillMapWithFormattedTags(List<String> tags) {
        int max = StringUtil.getLengthOfLongestStringInList(tags);
        for (int i = 0; i < tags.size(); i++) {
            int tagLength = tags.get(i).length();
            int spaces = max - tagLength;
            sCategoriesFormatted.put(tags.get(i), String.format(LOG_TAG_FORMAT, StringUtil.getStringWithSpacesOnBothSides(tags.get(i), spaces)));
        }
    }

    /**
     * Returns the HashMap's key set view, not a copy. It follows later changes to the map and is
     * empty before init.
     */
    public static Collection<String> getCategories() {
        return sCategoriesFormatted.keySet();
    }

    /**
     * Reverse lookup by a linear scan of the formatted values. It matches only the exact padded
     * tag string, so a bare category name or an unknown tag returns null.
     */
    public static String getCategoryFromTag(String tag) {
        for (java.util.Map.Entry<String, String> entry : sCategoriesFormatted.entrySet()) {
            if (entry.getValue().equals(tag))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Collects category names by calling each direct Logger subclass's static getTag. init calls
     * it while the map is still empty, so every getTag falls back to its bare word. Called after
     * init, it returns the formatted tags instead.
     */
    public static List<String> getListOfAllTags() {
        List<String> tags = new ArrayList<String>();

        // Adds the base class's "general" category before the nested ones.
        tags.add(Logger.getTag());

        // getClasses returns the public member classes. The direct-superclass test keeps only
        // Logger subclasses, which leaves out DebugVisualizer, LogEntry, the enum and both
        // interfaces.
        for (Class loggerSubclasses : Logger.class.getClasses()) {
            if (loggerSubclasses.getSuperclass() == Logger.class) {
                try {
                    // getMethod also finds inherited public methods, so a subclass without its own
                    // getTag would resolve to Logger.getTag and add "general" a second time. A
                    // null target works because getTag is static.
                    tags.add((String) loggerSubclasses.getMethod("getTag").invoke(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
        return tags;
    }

    /**
     * This class stores no entries, so each call returns a new empty list. Entries reach callers
     * only through the LogEntryListener.
     */
    @Deprecated
    public static List<LogEntry> getLogEntries() {
        return new ArrayList<LogEntry>();
    }

    public static String getTag(){
        return getTagForCategory("general");
    }

    /**
     * Before init, or for a category that was not collected, the lookup misses and the category
     * string itself is used as the tag. For example, Gps logs as plain "gps" until init has filled
     * the map.
     */
    public static String getTagForCategory(String category) {
        String tag = sCategoriesFormatted.get(category);
        return null == tag ? category : tag;
    }

    public static void i(String message) {
        logTagMessage(DebugLevels.INFO, getTag(), message);
    }

    /**
     * Logging works before this is called, but tags take their padded "BCKSPN [...]" form only
     * after it.
     */
    public static void init() {
        initCategoryStrings();
    }

    private static void initCategoryStrings() {
        // A repeat call leaves the map unchanged. It only logs a WARN message under the already
        // formatted "general" tag.
        if (isAlreadyInitialized()) {
            w("Logger categories already initialized");
            return;
        }
        fillMapWithFormattedTags(getListOfAllTags());
    }

    public static boolean isAlreadyInitialized() {
        return !sCategoriesFormatted.isEmpty();
    }

    /**
     * Common end point of every logging method. changedParamCount picks the Log overload, and
     * params are passed to it unchanged, in order: tag, message and, when present, the throwable.
     */
    private static void logInAndroid(DebugLevels level, Class[] changedParamCount, Object... params) {

        if (!sActive) {
            return;
        }

        // A lower value means more verbose, and a call passes when its value is at least the
        // threshold. For example, WARN (3) passes an INFO (2) threshold, while DEBUG (1) does not.
        if (level.getValue() < sDebugLevelVisibility.getValue()) {
            return;
        }

        // Notify the listener of the new entry
        if (sLogEntryListener != null) {
            // params[0] is the tag and params[1] the message. So the entry's module holds the tag
            // text as sent, which after init is the formatted tag; getCategoryFromTag maps it back
            // to the category.
            LogEntry entry = new LogEntry(System.currentTimeMillis(), params[0].toString(), params[1].toString(), level);
            sLogEntryListener.onNewEntry(entry);
        }

        // Call the matching android.util.Log method (v, d, i, w, e) by reflection
        try {
            // The level's string is the Log method name. For example, ERROR gives "e", and with
            // PARAM_STRING_STRING_THROWABLE this resolves to Log.e(String, String, Throwable).
            Method method = Log.class.getMethod(level.getString(), changedParamCount);
            // The Log methods are static, so the target is null. The listener was told before this
            // call, so it still sees the entry if this call fails.
            method.invoke(null, params);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing the throwable as a third argument, together with the three-type list, selects Log's
     * three-argument overload.
     */
    private static void logMessageThrowable(DebugLevels level, String tag, String message, Throwable tr) {
        logInAndroid(level, PARAM_STRING_STRING_THROWABLE, tag, message, tr);
    }

    /**
     * The two-argument form used by every message-only method.
     */
    private static void logTagMessage(DebugLevels level, String tag, String message) {
        logInAndroid(level, PARAM_STRING_STRING, tag, message);
    }

    /**
     * One switch for all categories at once, covering both the listener and the Android log.
     */
    public static void setActive(boolean active) {
        sActive = active;
    }

    /**
     * VERBOSE lets every level through; ERROR keeps only e calls.
     */
    public static void setDebugLevelVisibility(DebugLevels debugLevelVisibility) {
        sDebugLevelVisibility = debugLevelVisibility;
    }

    /**
     * Replaces any earlier listener; passing null stops entries from being built.
     */
    public static void setLogEntryListener(LogEntryListener logEntryListener) {
        sLogEntryListener = logEntryListener;
    }

    public static void v(String message) {
        logTagMessage(DebugLevels.VERBOSE, getTag(), message);
    }

    public static void w(String message) {
        logTagMessage(DebugLevels.WARN, getTag(), message);
    }

    /**
     * The throwable variants mirror the message-only ones above but go through
     * logMessageThrowable.
     */
    public static void d(String message, Throwable tr) {
        logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
    }

    public static void e(String message, Throwable tr) {
        logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
    }

    public static void i(String message, Throwable tr) {
        logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
    }

    public static void v(String message, Throwable tr) {
        logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
    }

    public static void w(String message, Throwable tr) {
        logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
    }

    /**
     * The "analytics" category. Calls to getTag inside this class resolve to Analytics.getTag,
     * which hides Logger's. As a nested member of Logger, it can reach the private logTagMessage
     * and logMessageThrowable.
     */
    public static class Analytics extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Before init this returns the bare word "analytics"; after init it returns the padded
         * form, one of the longest names.
         */
        public static String getTag(){
            return getTagForCategory("analytics");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "assets" category. Its methods match the other categories apart from the tag.
     */
    public static class Assets extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * 6 characters, so 3 spaces of padding once init has run.
         */
        public static String getTag(){
            return getTagForCategory("assets");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "database" category, structured like the other categories.
     */
    public static class Database extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * An 8-character name, so it gets 1 space of padding after init.
         */
        public static String getTag(){
            return getTagForCategory("database");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "gps" category. Its messages are filtered by the shared level and active switch like
     * every other category.
     */
    public static class Gps extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Falls back to plain "gps" when init has not run.
         */
        public static String getTag(){
            return getTagForCategory("gps");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "map" category. This class name is why Logger spells out java.util.Map in full.
     */
    public static class Map extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * A 3-character name, so 6 spaces of padding once init has run.
         */
        public static String getTag(){
            return getTagForCategory("map");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "network" category.
     */
    public static class Network extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * A 7-character name, padded by 2 spaces after init.
         */
        public static String getTag(){
            return getTagForCategory("network");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The category word is "nav", not the class name, so the tag text differs from the class name.
     */
    public static class Navigation extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Padded by 6 spaces after init; getCategoryFromTag maps the formatted tag back to "nav".
         */
        public static String getTag(){
            return getTagForCategory("nav");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The category word is "notify", which is shorter than the class name.
     */
    public static class Notification extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Padded by 3 spaces once the map is filled.
         */
        public static String getTag(){
            return getTagForCategory("notify");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "position" category.
     */
    public static class Position extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * An 8-character name with 1 space of padding after init.
         */
        public static String getTag(){
            return getTagForCategory("position");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "scan" category.
     */
    public static class Scan extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Padded by 5 spaces after init.
         */
        public static String getTag(){
            return getTagForCategory("scan");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "sensor" category.
     */
    public static class Sensor extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Falls back to plain "sensor" before init.
         */
        public static String getTag(){
            return getTagForCategory("sensor");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "proximity" category.
     */
    public static class Proximity extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * At 9 characters it is among the longest names, so its padding count is 0.
         */
        public static String getTag(){
            return getTagForCategory("proximity");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * Times keyed sections under the "stopwatch" tag, using two static maps keyed by caller-chosen
     * strings. It declares no d, e, i, v or w of its own, so calling those on it resolves to
     * Logger's versions and logs as "general".
     */
    public static class Stopwatch extends Logger {

        /**
         * Running total per key, in milliseconds, summed by add across repeated start/add pairs.
         */
        private static java.util.Map<String, Long> mStopwatchTimes = new HashMap<String, Long>();
        /**
         * Start time of each running stopwatch; a key present here means that stopwatch is
         * running.
         */
        private static java.util.Map<String, Long> mStopwatchTimestamps = new HashMap<String, Long>();

        /**
         * Adds the time elapsed since start to the key's total, then stops the key. For example,
         * start at 1000 ms and add at 1250 ms gives a total of 250; a second start at 2000 and add
         * at 2100 raises the total to 350.
         */
        public static void add(String key) {
            // Without a running stopwatch, nothing is added and a WARN message is logged instead.
            if (!mStopwatchTimestamps.containsKey(key)) {
                logTagMessage(DebugLevels.WARN, getTag(), "no stopwatch to stop for key: " + key);
                return;
            }
            long lastTime = getDifferenceToNow(key);
            if (mStopwatchTimes.containsKey(key)) {
                mStopwatchTimes.put(key, mStopwatchTimes.get(key) + lastTime);
            } else {
                mStopwatchTimes.put(key, lastTime);
            }
            // stop calls lap, which reads the clock again, so the logged figure can be slightly
            // larger than the amount just added.
            stop(key);
        }

        /**
         * Returns 0 for a key that was never started or is already stopped.
         */
        private static long getDifferenceToNow(String key) {
            if (!mStopwatchTimestamps.containsKey(key)) {
                return 0;
            }
            long timestamp = mStopwatchTimestamps.get(key);
            return System.currentTimeMillis() - timestamp;
        }

        public static String getTag(){
            return getTagForCategory("stopwatch");
        }

        /**
         * Logs the elapsed time at INFO without stopping, so a running key can be lapped
         * repeatedly. A key that is not running logs "0ms".
         */
        public static void lap(String key) {
            logTagMessage(DebugLevels.INFO, getTag(), key + " took: " + getDifferenceToNow(key) + "ms");
        }

        /**
         * Restarting a running key overwrites its start time and discards the interval so far.
         */
        public static void start(String key) {
            mStopwatchTimestamps.put(key, System.currentTimeMillis());
        }

        /**
         * Logs a final lap and removes the start time. The accumulated total in mStopwatchTimes is
         * kept.
         */
        public static void stop(String key) {
            if (!mStopwatchTimestamps.containsKey(key)) {
                logTagMessage(DebugLevels.WARN, getTag(), "no stopwatch to stop for key: " + key);
                return;
            }
            lap(key);
            mStopwatchTimestamps.remove(key);
        }
    }

    /**
     * The "utils" category.
     */
    public static class Utils extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * A 5-character name, padded by 4 spaces after init.
         */
        public static String getTag(){
            return getTagForCategory("utils");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * The "zone" category.
     */
    public static class Zone extends Logger {

        public static void d(String message) {
            logTagMessage(DebugLevels.DEBUG, getTag(), message);
        }

        public static void e(String message) {
            logTagMessage(DebugLevels.ERROR, getTag(), message);
        }

        /**
         * Padded by 5 spaces after init, like "scan".
         */
        public static String getTag() {
            return getTagForCategory("zone");
        }

        public static void i(String message) {
            logTagMessage(DebugLevels.INFO, getTag(), message);
        }

        public static void v(String message) {
            logTagMessage(DebugLevels.VERBOSE, getTag(), message);
        }

        public static void w(String message) {
            logTagMessage(DebugLevels.WARN, getTag(), message);
        }

        public static void d(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.DEBUG, getTag(), message, tr);
        }

        public static void e(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.ERROR, getTag(), message, tr);
        }

        public static void i(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.INFO, getTag(), message, tr);
        }

        public static void v(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.VERBOSE, getTag(), message, tr);
        }

        public static void w(String message, Throwable tr) {
            logMessageThrowable(DebugLevels.WARN, getTag(), message, tr);
        }
    }

    /**
     * Separate from the logging path, so neither the active switch nor the level threshold
     * applies. post hands each module/value pair directly to every registered listener on the
     * calling thread.
     */
    public static class DebugVisualizer {

        /**
         * An ArrayList filled by the static initializer. Listeners are called in the order they
         * were added, and a listener added twice is called twice.
         */
        private static List<DebugVisualizerListener> sDebugVisualizerListeners;

        static {
            sDebugVisualizerListeners = new ArrayList<DebugVisualizerListener>();
        }

        public static void addListener(DebugVisualizerListener listener) {
            sDebugVisualizerListeners.add(listener);
        }

        private static void notifyListeners(String module, String value) {
            for (DebugVisualizerListener listener : sDebugVisualizerListeners) {
                listener.onNewDebugVisualization(module, value);
            }
        }

        public static void post(String module, String value) {
            notifyListeners(module, value);
        }

        /**
         * Removes only the first matching occurrence, compared with equals as List.remove(Object)
         * does.
         */
        public static void removeListener(DebugVisualizerListener listener) {
            sDebugVisualizerListeners.remove(listener);
        }

        public interface DebugVisualizerListener {

            void onNewDebugVisualization(String module, String value);
        }
    }

    /**
     * A record of one log call, handed to the LogEntryListener. The constructor is private, so
     * only Logger builds entries, inside logInAndroid.
     */
    public static class LogEntry {

        public DebugLevels mLevel;
        public String mMessage;
        /**
         * The tag as sent to Android, not the bare category name.
         */
        public String mModule;
        /**
         * Milliseconds since the epoch, read with System.currentTimeMillis when the call was
         * logged.
         */
        public long mTimestamp;

        private LogEntry(long timestamp, String module, String message, DebugLevels level) {
            mTimestamp = timestamp;
            mModule = module;
            mMessage = message;
            mLevel = level;
        }

        public DebugLevels getLevel() {
            return mLevel;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getModule() {
            return mModule;
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * The numeric value orders levels for the threshold in logInAndroid. The string is the name of
     * the android.util.Log method used for that level.
     */
    public enum DebugLevels {

        VERBOSE(0, "v"), DEBUG(1, "d"), INFO(2, "i"), WARN(3, "w"), ERROR(4, "e");

        private int levelValue;
        private String levelString;

        DebugLevels(int levelValue, String levelString) {
            this.levelValue = levelValue;
            this.levelString = levelString;
        }

        /**
         * Linear search over the five levels; any value outside 0 to 4 returns null.
         */
        public static DebugLevels byValue(int levelValue) {
            for (DebugLevels level : DebugLevels.values()) {
                if (level.getValue() == levelValue) {
                    return level;
                }
            }

            return null;
        }

        public String getString() {
            return levelString;
        }

        public int getValue() {
            return levelValue;
        }
    }

    /**
     * Called synchronously, before the Android Log call, for each entry that passes the active and
     * level checks.
     */
    public interface LogEntryListener {

        void onNewEntry(LogEntry entry);
    }
}
