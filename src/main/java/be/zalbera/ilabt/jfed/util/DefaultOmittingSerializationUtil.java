/*
 * Builds a copy of a nested structure of maps, lists and plain values, drops every entry that
 * equals the value at the same path in a defaults map, then strips the containers left empty.
 * omitDefault drives the work: deepCopy clones the target, getNestedKeys lists a Keys path to
 * every leaf and every empty container of the target, and getByNestedKey reads each path from both
 * the target and the defaults. removeByKey and removeByKeyIfEmpty then edit only the copy, so the
 * maps and lists passed in are not modified. Both traversals use explicit job deques instead of
 * recursion.
 */
package be.zalbera.ilabt.jfed.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper Class for Default Omitting Serialization: Can take a map, and remove any values that are the same as the default map.
 */
public class DefaultOmittingSerializationUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultOmittingSerializationUtil.class);

    private DefaultOmittingSerializationUtil() {
    }

    /**
     * A unit of deepCopy's work. It fills one target container from its source and pushes jobs for
     * nested containers onto the shared deque instead of recursing, so nesting depth is not
     * limited by the call stack.
     */
    private interface CopyJob {

        void run(Deque<CopyJob> jobs);
    }

    /**
     * The three map helpers split a map's entries by value kind: Map values, List values, and
     * everything else, including null. Nested maps are cast to String keys unchecked, so the rest
     * of the class assumes map keys are Strings, and removeByKey casts them to String.
     */
    private static void iterateSubMaps(Map<String, ?> source, BiConsumer<String, Map<String, ?>> action) {
        source.entrySet().stream()
                .filter(e -> e.getValue() instanceof Map<?, ?>)
                .forEach(e -> action.accept(e.getKey(), (Map<String, ?>) e.getValue()));
    }

    private static void iterateSubList(Map<String, ?> source, BiConsumer<String, List<?>> action) {
        source.entrySet().stream()
                .filter(e -> e.getValue() instanceof List<?>)
                .forEach(e -> action.accept(e.getKey(), (List<?>) e.getValue()));
    }

    private static void iterateNonCollections(Map<String, ?> source, BiConsumer<String, Object> action) {
        source.entrySet().stream()
                .filter(e -> !(e.getValue() instanceof Map<?, ?>) && !(e.getValue() instanceof List<?>))
                .forEach(e -> action.accept(e.getKey(), e.getValue()));
    }

    /**
     * The list versions pass each element's index as the key, which becomes an Integer step in a
     * path.
     */
    private static void iterateSubMaps(List<?> source, BiConsumer<Integer, Map<String, ?>> action) {
        for (int i = 0; i < source.size(); i++) {
            final Object item = source.get(i);
            if (item instanceof Map<?, ?>)
                action.accept(i, (Map<String, ?>) item);
        }
    }

    private static void iterateSubList(List<?> source, BiConsumer<Integer, List<?>> action) {
        for (int i = 0; i < source.size(); i++) {
            final Object item = source.get(i);
            if (item instanceof List<?>)
                action.accept(i, (List<?>) item);
        }
    }

    private static void iterateNonCollections(List<?> source, BiConsumer<Integer, Object> action) {
        for (int i = 0; i < source.size(); i++) {
            final Object item = source.get(i);
            if ((!(item instanceof Map<?, ?>) && !(item instanceof List<?>))) {
                action.accept(i, item);
            }
        }
    }

    /**
     * Copies one map level. Plain values are put as they are, so the same objects end up in the
     * copy. Each nested map or list gets a fresh container and a job that fills its deeper levels.
     */
    private static class CopyMapJob implements CopyJob {
        private final Map<String, ?> source;
        private final Map<String, Object> target;

        public CopyMapJob(Map<String, ?> source, Map<String, Object> target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void run(Deque<DefaultOmittingSerializationUtil.CopyJob> jobs) {
            iterateNonCollections(source, (k, v) -> target.put(k, v));
            iterateSubMaps(source, (k, v) -> {
                // The HashMap copy starts out holding the original nested references. The pushed
                // job overwrites them with fresh copies, so once deepCopy's loop ends, no Map or
                // List in the result is shared with the source.
                Map<String, Object> copy = new HashMap<>(v);
                target.put(k, copy);
                jobs.push(new CopyMapJob(v, copy));
            });
            iterateSubList(source, (k, v) -> {
                // Copying the list up front gives the new list the source's size. CopyListJob
                // needs this because it writes with set, and set throws for an index at or past
                // the size.
                List<Object> copy = new ArrayList<>(v);
                target.put(k, copy);
                jobs.push(new CopyListJob(v, copy));
            });
        }
    }

    private static class CopyListJob implements CopyJob {
        private final List<?> source;
        private final List<Object> target;

        public CopyListJob(List<?> source, List<Object> target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public void run(Deque<DefaultOmittingSerializationUtil.CopyJob> jobs) {
            // Works like CopyMapJob but writes by index with set. Every index is valid because the
            // target was sized by new ArrayList<>(source).
            iterateNonCollections(source, (k, v) -> target.set(k, v));
            iterateSubMaps(source, (k, v) -> {
                Map<String, Object> copy = new HashMap<>(v);
                target.set(k, copy);
                jobs.push(new CopyMapJob(v, copy));
            });
            iterateSubList(source, (k, v) -> {
                List<Object> copy = new ArrayList<>(v);
                target.set(k, copy);
                jobs.push(new CopyListJob(v, copy));
            });
        }
    }

    /**
     * Deep copy source
     */
    private static Map<String, Object> deepCopy(Map<String, ?> source) {
        // Jobs are pushed and popped at the head, so the deque acts as a stack and the copy
        // proceeds depth first. Order does not matter, because each job writes only into its own
        // target. Example: {a=1, b={c=[2]}} runs the root job, which puts a and queues b. The b
        // job then replaces c with a new list, and the list job sets index 0.
        final Deque<CopyJob> jobs = new LinkedList<>();
        final Map<String, Object> res = new HashMap<>();
        final CopyMapJob job = new CopyMapJob(source, res);
        jobs.push(job);
        while (!jobs.isEmpty()) {
            jobs.pop().run(jobs);
        }
        return res;
    }

    /**
     * A path from the root map: String steps are map keys and Integer steps are list indexes. Both
     * constructors copy the list, so extending a path never alters the Keys it was built from.
     * toString serves only the debug logs.
     */
    private static class Keys {
        List<Object> keys;

        public Keys(List<Object> keys) {
            this.keys = new ArrayList<>(keys);
        }

        public Keys(Keys base, Object sub) {
            this.keys = new ArrayList<>(base.keys);
            keys.add(sub);
        }

        @Override
        public String toString() {
            return "Keys{" +
                    keys.stream().map(Object::toString).collect(Collectors.joining(", ")) +
                    '}';
        }
    }

    /**
     * Collects paths for getNestedKeys. A plain value yields the path to it. An empty map or list
     * yields the path to the container itself. A non-empty nested container is queued as a new job
     * with the extended path. Example: {a=1, b={}, c=[x]} gives [a], [b] and [c, 0].
     */
    private static class KeyIterateJob implements Runnable {
        private final Object collection; //Map or List
        private final Keys curKeys;
        private final List<Keys> resultKeys;
        /**
         * The deque owned by getNestedKeys; jobs only ever add to it.
         */
        private final Collection<KeyIterateJob> jobs;

        public KeyIterateJob(Object collection, Keys curKeys, List<Keys> resultKeys, Collection<KeyIterateJob> jobs) {
            this.collection = collection;
            this.curKeys = curKeys;
            this.resultKeys = resultKeys;
            this.jobs = jobs;
        }

        @Override
        public void run() {
            if (collection instanceof Map<?, ?>) {
                final Map<String, ?> m = (Map<String, ?>) collection;
                // An empty container has no leaves, so its own path is recorded. This lets
                // omitDefault compare empty maps and lists against the defaults and later remove
                // them.
                if (m.isEmpty()) {
                    resultKeys.add(curKeys);
                } else {
                    iterateNonCollections(m, (k, v) -> {
                        resultKeys.add(new Keys(curKeys, k));
                    });
                    iterateSubMaps(m, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                    iterateSubList(m, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                }
            }
            if (collection instanceof List<?>) {
                final List<?> l = (List<?>) collection;
                if (l.isEmpty()) {
                    resultKeys.add(curKeys);
                } else {
                    iterateNonCollections(l, (k, v) -> {
                        resultKeys.add(new Keys(curKeys, k));
                    });
                    iterateSubMaps(l, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                    iterateSubList(l, (k, v) -> {
                        jobs.add(new KeyIterateJob(v, new Keys(curKeys, k), resultKeys, jobs));
                    });
                }
            }
        }
    }

    /**
     * Orders paths step by step, highest first. Paths that share a prefix step into the same
     * container, so their next steps are both Strings or both Integers.
     */
    private static int compareDescending(Keys a, Keys b) {
        // Example: for a=[list, 2] and b=[list, 0], the first steps tie, then 0.compareTo(2) is
        // negative, so [list, 2] sorts first. When one path is a prefix of the other, the result
        // is 0, and List.sort, being stable, keeps their current order.
        for (int i = 0; i < Math.min(a.keys.size(), b.keys.size()); i++) {
            final int c = ((Comparable<Object>) b.keys.get(i)).compareTo(a.keys.get(i));
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static List<Keys> getNestedKeys(Map<String, ?> source) {
        final List<Keys> res = new ArrayList<>();
        // push puts the root at the head, jobs add children at the tail, and pop takes from the
        // head, so the deque works as a FIFO queue and paths come out level by level. An empty
        // source map yields a single path with no steps.
        final Deque<KeyIterateJob> jobs = new LinkedList<>();
        final KeyIterateJob job = new KeyIterateJob(source, new Keys(Collections.emptyList()), res, jobs);
        jobs.push(job);
        while (!jobs.isEmpty()) {
            jobs.pop().run();
        }
        return res;
    }

    /**
     * Follows the path through maps and lists and returns what it ends on, which may be a plain
     * value or a whole container. It returns null when the path leaves the structure: a list step
     * that is not an Integer or is past the end, or a step taken from a plain value or from null.
     * A missing map key also gives null, so null means either absent or a stored null.
     */
    @Nullable
    private static Object getByNestedKey(Map<String, ?> source, Keys nestedKey) {
        LOG.debug("getByNestedKey(?, " + nestedKey + ")");
        Object curPos = source;
        for (Object k : nestedKey.keys) {
            if (curPos instanceof Map<?, ?>) {
                curPos = ((Map<?, ?>) curPos).get(k);
            } else if (curPos instanceof List<?>) {
                if (!(k instanceof Integer)) {
                    return null;
                }
                final int index = (int) k;
                final List<?> l = (List<?>) curPos;
                if (index >= l.size()) {
                    return null;
                }
                curPos = l.get((int) k);
            } else {
                return null;
            }
        }
        return curPos;
    }

    /**
     * Walks all steps but the last, then deletes the final step from the container reached. An
     * index past the end, or a path running through a plain value, ends the call without change.
     * Map steps are cast to String and list steps to int, so the path must match the kinds of
     * container it walks.
     */
    private static void removeByKey(Map<String, ?> target, Keys key) {
        LOG.debug("removeByKey(?, " + key + ")");
        Object curPos = target;
        assert (key.keys.size() > 0);
        // The path is copied into a LinkedList so that removeLast can split off the final step
        // without changing the caller's Keys.
        final List<Object> firstKeys = new LinkedList<>(key.keys);
        final Object lastKey = ((LinkedList<Object>) firstKeys).removeLast();
        for (Object k : firstKeys) {
            if (curPos instanceof Map<?, ?>) {
                curPos = ((Map<?, ?>) curPos).get((String) k);
            } else if (curPos instanceof List<?>) {
                final int index = (int) k;
                final List<?> l = (List<?>) curPos;
                if (index >= l.size()) {
                    return;
                }
                curPos = l.get(index);
            } else {
                return;
            }
        }
        //now, we have remaining key and map
        if (curPos instanceof Map<?, ?>) {
            ((Map<String, ?>) curPos).remove((String) lastKey);
        } else if (curPos instanceof List<?>) {
            final int index = (int) lastKey;
            final List<?> l = (List<?>) curPos;
            if (index >= l.size()) {
                return;
            }
            // index is a primitive int, so this calls List.remove(int): it drops the element at
            // that position rather than searching for an equal object, and later elements shift
            // down by one.
            l.remove(index);
        }
    }

    /**
     * Remove if empty map, list.
     *
     * @return true if remove happend
     */
    private static boolean removeByKeyIfEmpty(Map<String, ?> target, Keys key) {
        LOG.debug("removeByKeyIfEmpty(?, " + key + ")");
        Object curPos = target;
        assert (key.keys.size() > 0);
        // At each step the child is checked before descending. The first empty map or list met is
        // removed from its parent and the method returns at once, so one call removes at most one
        // container, the one nearest the root along the path. Reaching null or a plain value
        // before the path ends gives false.
        for (Object k : key.keys) {
            if (curPos instanceof Map<?, ?>) {
                final Map<String, ?> m = (Map<String, ?>) curPos;
                final Object newCurPos = m.get((String) k);
                if (newCurPos instanceof Map<?, ?>) {
                    if (((Map<?, ?>) newCurPos).isEmpty()) {
                        m.remove(k);
                        LOG.debug("removeByKeyIfEmpty removes " + k);
                        return true;
                    }
                } else if (newCurPos instanceof List<?>) {
                    if (((List<?>) newCurPos).isEmpty()) {
                        m.remove(k);
                        LOG.debug("removeByKeyIfEmpty removes " + k);
                        return true;
                    }
                }
                curPos = newCurPos;
            } else if (curPos instanceof List<?>) {
                final int index = (int) k;
                final List<?> l = (List<?>) curPos;
                if (index >= l.size()) {
                    return false;
                }
                final Object newCurPos = l.get(index);
                if (newCurPos instanceof Map<?, ?>) {
                    if (((Map<?, ?>) newCurPos).isEmpty()) {
                        l.remove(index);
                        LOG.debug("removeByKeyIfEmpty removes " + index);
                        return true;
                    }
                } else if (newCurPos instanceof List<?>) {
                    if (((List<?>) newCurPos).isEmpty()) {
                        l.remove(index);
                        LOG.debug("removeByKeyIfEmpty removes " + index);
                        return true;
                    }
                }
                curPos = newCurPos;
            } else {
                return false; //invalid path, unable to empty.
            }
        }
        return false;
    }


    /**
     * Omit all default values and empty maps
     */
    public static Map<String, ?> omitDefault(Map<String, ?> target, Map<String, ?> defaults) {
        // Every edit happens on this copy; target is only read, for paths and values.
        final Map<String, ?> res = deepCopy(target);
        LOG.debug("target=" + debugPrint(target));
        LOG.debug("defaults=" + debugPrint(defaults));
        // A mismatch is only logged and processing continues. These debugPrint calls, like those
        // in the two lines above, run on every call whatever the log level, so a value Jackson
        // cannot serialize makes omitDefault throw.
        if (!debugPrint(target).equals(debugPrint(res))) {
            LOG.error("deepCopy differs!");
            LOG.debug("target=" + debugPrint(target));
            LOG.debug("deepCopy=" + debugPrint(res));
        }

        // Paths come from target, which res mirrors. They cover every leaf and every empty
        // container, and the same list drives the empty-container pass below.
        final List<Keys> keysList = Collections.unmodifiableList(getNestedKeys(target));
        LOG.debug("keysList=" + keysList);
        List<Keys> keysToRemove = new ArrayList<>();
        for (Keys keys : keysList) {
            final Object targetVal = getByNestedKey(target, keys);
            // Lists are matched by position, so index 1 in target is compared with index 1 in
            // defaults.
            final Object defaultVal = getByNestedKey(defaults, keys);
            // This compares values. A value is dropped only when both maps hold equal values at
            // that path, or when both yield null (for example a null target leaf whose
            // path is absent from defaults).
            if (Objects.equals(defaultVal, targetVal)) {
                keysToRemove.add(keys);
            }
        }
        // Higher list indexes are removed first, so removing a list element never shifts paths still to be handled.
        keysToRemove.sort(DefaultOmittingSerializationUtil::compareDescending);
        keysToRemove = Collections.unmodifiableList(keysToRemove);
        LOG.debug("keysToRemove=" + keysToRemove);

        //remove keys
        for (Keys keys : keysToRemove) {
            // Example: for a list [a, b, c] where a and c match the defaults, the sorted order
            // removes index 2 and then index 0, leaving [b]. In ascending order, removing 0 first
            // would shift c to index 1, and the later removal of index 2 would find nothing.
            removeByKey(res, keys);
        }

        //remove empty keys.
        boolean hasChanged = true;
        while (hasChanged) {
            //removing an empty collection can leave its parent empty, so repeat until nothing changes
            hasChanged = false;
            // Example: with target {a={b={c=1}}} and c matching the default, res becomes
            // {a={b={}}}. The first pass removes b, the second removes the now empty a, and the
            // third finds nothing. Empty containers go here whether or not the defaults hold them,
            // so {x=[]} loses x even with empty defaults.
            for (Keys keys : keysList) {
                hasChanged |= removeByKeyIfEmpty(res, keys);
            }
            LOG.debug("removeByKeyIfEmpty hasChanged=" + hasChanged);
        }

        LOG.debug("res=" + debugPrint(res));

        // The returned maps and lists are newly built HashMaps and ArrayLists that the caller may
        // change; plain values are the same objects as in target.
        return res;
    }

    /**
     * Creates a new ObjectMapper per call and writes o as indented JSON with map entries sorted by
     * key. Sorting makes the output independent of HashMap iteration order, which is what lets
     * omitDefault compare the target with its copy as strings. A serialization failure is rethrown
     * unchecked.
     */
    private static String debugPrint(Object o) {
        try {
            return new ObjectMapper().writerWithDefaultPrettyPrinter()
                    .withFeatures(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
