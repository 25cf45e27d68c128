// Stand-in host: the state of the host's services for the current host (a new host starts them
// afresh): remote service answers from the data file's "@service:<app>.<service>.<method>" keys,
// the thread cache, and the code rules' counters and recycled numbers. It also runs the data
// file's "@sql" statements on the stand-in database, and keeps its "@refuse:<operation>" entries:
// the message the server side of an operation gives for each object (by pk) it refuses.
package standin;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class Services {
    private static Host host;
    private static Services current;

    /** Answers of remote services by "<app>.<service>.<method>". */
    public final Map<String, Object> answers = new HashMap<>();
    /** The messages of the objects an operation's server side refuses: by operation, then by pk. */
    public final Map<String, Map<String, Object>> refusals = new HashMap<>();
    /** The thread cache: one request at a time runs in the stand-in. */
    public final Map<String, Object> threadCache = new HashMap<>();
    /** The last serial number a code rule gave, by rule id and sort key. */
    public final Map<String, Integer> counters = new HashMap<>();
    /** Numbers given back to a code rule, by entity and org, handed out again first. */
    public final Map<String, Deque<String>> recycled = new HashMap<>();

    private Services() {
    }

    public static synchronized Services get() {
        if (current == null || host != Host.get()) {
            current = new Services();
            host = Host.get();
        }
        return current;
    }

    /** A host key of a data file: "@sql" statements (one text or a list) run; "@service:..." answers and "@refuse:..." messages are kept. */
    @SuppressWarnings("unchecked")
    public static void load(String key, Object value) {
        if ("@sql".equals(key)) {
            for (Object statement : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
                Sql.execute(statement.toString());
            }
        } else if (key.startsWith("@service:")) {
            get().answers.put(key.substring("@service:".length()), value);
        } else if (key.startsWith("@refuse:")) {
            get().refusals.put(key.substring("@refuse:".length()), (Map<String, Object>) value);
        }
    }

    public Deque<String> recycled(String key) {
        return recycled.computeIfAbsent(key, k -> new ArrayDeque<>());
    }
}
