/*
 * Loads a list of path-finding targets from a fixed HTTP address and answers text searches against
 * it off the main thread. Volley fetches the JSON, the body is parsed on a dedicated
 * HandlerThread, and the parsed list is handed back to the main thread. There it is stored, and
 * any searches that arrived before it are replayed. Each search runs on the same background thread
 * and reports its matches through the listener on the main thread. A failed download or parse
 * retries after one second until tearDown() has stopped the background thread.
 */
package ch.newvoice.mobicall.pathFinding;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ch.newvoice.mobicall.log.L;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

class PathFindingTargetService {
    /**
     * Volley queue with its own 3 MiB disk cache in the app cache directory; with this constructor
     * Volley delivers response and error callbacks on the main thread.
     */
    private final RequestQueue queue;
    private final HandlerThread searchingThread = new HandlerThread("SearchingTargets");
    private final Handler searchThreadHandler;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final PathFindingServiceListener listener;
    /**
     * Search texts received before any targets were loaded; resultsLoaded() replays and then
     * clears them.
     */
    private final List<String> queuedSearches = new ArrayList<>();
    /**
     * Null until the first successful load, and while null every search is queued instead of run.
     */
    @Nullable private List<PathFindingTarget> searchResults;

    PathFindingTargetService(Context context, PathFindingServiceListener listener) {
        queue = new RequestQueue(new DiskBasedCache(context.getCacheDir(), 3 * 1024 * 1024), new BasicNetwork(new HurlStack()));
        this.listener = listener;
        queue.start();

        searchingThread.start();
        // The handler must exist before startLoading(), because a response is posted to it for
        // parsing.
        searchThreadHandler = new Handler(searchingThread.getLooper());

        startLoading();
        L.i("[PathFindingTargetService] started.");
    }

    /**
     * Quitting the thread drops any pending parse or search work, and scheduleReloading() then
     * sees the dead thread and ends the retry loop.
     */
    void tearDown() {
        searchingThread.quit();
        queue.stop();
        L.i("[PathFindingTargetService] quit.");
    }

    void search(final String text) {
        L.i("[PathFindingTargetService] Searching: " + text);

        if (searchResults == null) {
            L.i("[PathFindingTargetService] No targets loaded yet, queued.");
            queuedSearches.add(text);
        } else {
            // The search itself runs on the background thread; only the result delivery returns to
            // the main thread.
            searchThreadHandler.post(() -> doSearch(searchResults, text));
        }
    }

    /**
     * Keeps targets for which every word of the text matches, so words are combined with AND while
     * name and tags are combined with OR. For example, "room 2" keeps a target named "Room_12"
     * because its lowercased name contains both "room" and "2". A blank text produces no callback
     * at all, and the listener receives the original untrimmed text.
     */
    private void doSearch(List<PathFindingTarget> targets, String text) {
        String prepText = text.trim().toLowerCase();
        if (prepText.isEmpty()) {
            L.d("Ignoring empty search request");
            return;
        }

        // Repeated spaces yield empty parts, and an empty string is contained in every name, so "a
        // b" behaves like "a b".
        String[] parts = prepText.split(" ");
        ArrayList<PathFindingTarget> results = new ArrayList<>();
        for (PathFindingTarget candidate : targets) {
            if (matchesAND(parts, candidate)) {
                results.add(candidate);
            }
        }
        mainThreadHandler.post(() -> this.listener.onResultsLoaded(text, results));
    }

    static private boolean matchesAND(String[] parts, PathFindingTarget target) {
        for (String part : parts) {
            if (!matches(part, target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive substring test, first against the name and then against each tag; one tag
     * hit is enough even when the name does not match.
     */
    static private boolean matches(String part, PathFindingTarget target) {
        if (target.name.toLowerCase().contains(part)) {
            return true;
        }
        for (String tag : target.tags) {
            if (tag.toLowerCase().contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static int levenshteinDistance(String s1, String s2) {
        int[] costs = new int[s1.length() + 1];
        for (int j = 1; j <= s1.length(); j++) {
            if (s1.charAt(j - 1) == s2.charAt(0)) {
                costs[j] = min(costs[j - 1], j - 1, j);
            } else {
                costs[j] = min(costs[j - 1], j - 1, j) + 1;
            }
        }

        int lastValue = 0;
        for (int stringindexinc = 1; stringindexinc < s2.length(); stringindexinc++) {
            lastValue = stringindexinc + 1;
            for (int targetindexinc = 1; targetindexinc <= s1.length(); targetindexinc++) {
                int newValue = lastValue;
                if (s1.charAt(targetindexinc - 1) == s2.charAt(stringindexinc)) {
                    lastValue = min(lastValue, costs[targetindexinc - 1], costs[targetindexinc]);
                } else {
                    lastValue = min(lastValue, costs[targetindexinc - 1], costs[targetindexinc]) + 1;
                }
                costs[targetindexinc - 1] = newValue;
            }
            costs[s1.length()] = lastValue;
        }

        return lastValue;
    }

    private void startLoading() {
        // On success the raw body goes to the search thread for parsing; on any network error
        // another attempt is scheduled.
        queue.add(new StringRequest("http://targets.example/tmp/nvx_AllZonesContent.json",
                                    response -> {
                                        L.i("[PathFindingTargetService] Data loaded..");
                                        searchThreadHandler.post(() -> parseLoadedResult(response));
                                    },
                                    error -> {
                                        L.i("[PathFindingTargetService] Data loading ERROR! " + error + ". Rescheduling.");
                                        scheduleReloading();
                                    }));
    }

    /**
     * Runs on the search thread; any exception from parsing leads to a retry scheduled from the
     * main thread, and searchResults stays unchanged.
     */
    private void parseLoadedResult(String response) {
        L.i("[PathFindingTargetService] JSON loaded with size " + response.length() + ". Parsing...");
        try {
            final List<PathFindingTarget> results = PathFindingTarget.parse(response);
            mainThreadHandler.post(() -> resultsLoaded(results));
        } catch (Exception e) {
            L.e("[PathFindingTargetService] Exception when loading targets: " + e + ". Rescheduling..");
            mainThreadHandler.post(this::scheduleReloading);
        }
    }

    /**
     * Runs on the main thread. searchResults is set before the loop, so each search() call posts a
     * doSearch rather than adding back into the list being iterated. A text queued twice is
     * searched and reported twice.
     */
    private void resultsLoaded(List<PathFindingTarget> results) {
        L.i("[PathFindingTargetService] Targets loaded: " + results.size() + ". Starting processing for queue with " + queuedSearches.size() + " entries.");
        searchResults = results;
        for (String queuedText : queuedSearches) {
            search(queuedText);
        }
        queuedSearches.clear();
    }

    private void scheduleReloading() {
        // After tearDown() the thread is no longer alive, so no further download is attempted.
        if (!searchingThread.isAlive()) {
            L.w("Not rescheduling: Already Quit.");
            return;
        }
        // The next download attempt starts 1000 ms later on the main thread.
        mainThreadHandler.postDelayed(this::startLoading, 1000);
        L.i("[PathFindingTargetService] Reloading scheduled.");
    }

    /**
     * Returns the smallest of the three values; for example, min(4, 2, 2) returns 2.
     */
    static int min(int a, int b, int c) {
        if (a <= b && a <= c) {
            return a;
        } else {
            if (b <= a && b <= c) {
                return b;
            } else {
                return c;
            }
        }
    }

    /**
     * Invoked on the main thread once for each completed non-blank search, possibly with an empty
     * list.
     */
    public interface PathFindingServiceListener {
        void onResultsLoaded(String searchText, List<PathFindingTarget> results);
    }
}
