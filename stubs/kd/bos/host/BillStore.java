// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory bill store: entity name -> id -> bill. References are kept as their entity and id;
 * loading hands out copies with each reference filled from the store.
 */
public final class BillStore {
    private static final Map<String, Map<Long, DynamicObject>> BILLS = new LinkedHashMap<>();
    private static final Set<DynamicObject> CHANGED = new LinkedHashSet<>();

    private BillStore() {
    }

    public static Map<String, Map<Long, DynamicObject>> all() {
        return BILLS;
    }

    /** The stored bills that saves wrote since the last clear. */
    public static Set<DynamicObject> changed() {
        return CHANGED;
    }

    public static void clear() {
        BILLS.clear();
        CHANGED.clear();
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject stored : stored(entity, filters)) {
            DynamicObject bill = stored.copy();
            resolve(bill);
            bill.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                    .forEach(rows -> ((DynamicObjectCollection) rows).forEach(BillStore::resolve));
            bills.add(bill);
        }
        return bills;
    }

    /** The stored bills themselves, matching all filters. */
    public static List<DynamicObject> stored(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>(BILLS.getOrDefault(entity, new LinkedHashMap<>()).values());
        bills.removeIf(bill -> filters != null && !Arrays.stream(filters).allMatch(f -> f.test(bill)));
        return bills;
    }

    /** Keeps only the fields named, by their first segment ("entry.field" keeps the entry). */
    public static DynamicObject project(DynamicObject bill, Collection<String> fields) {
        DynamicObject projected = new DynamicObject(bill.getDataEntityType().getName());
        projected.set("id", bill.getPkValue());
        fields.stream().map(f -> f.trim().split("\\.")[0]).filter(bill.getValues()::containsKey)
                .forEach(f -> projected.set(f, bill.getValues().get(f)));
        return projected;
    }

    /** Writes the bill's fields over the stored one; a bill without an id gets a new one. */
    public static void save(DynamicObject bill) {
        if (bill.getLong("id") == 0) {
            bill.set("id", BILLS.values().stream().flatMap(m -> m.keySet().stream()).reduce(0L, Math::max) + 1);
        }
        DynamicObject stored = BILLS.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .computeIfAbsent(bill.getLong("id"), k -> new DynamicObject(bill.getDataEntityType().getName()));
        stored.getValues().putAll(strip(bill).getValues());
        CHANGED.add(stored);
    }

    public static void delete(String entity, Object id) {
        DynamicObject removed = BILLS.getOrDefault(entity, new LinkedHashMap<>()).remove(Long.valueOf(id.toString()));
        CHANGED.remove(removed);
    }

    private static void resolve(DynamicObject bill) {
        bill.getValues().replaceAll((k, v) -> {
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = BILLS.getOrDefault(ref.getDataEntityType().getName(), new LinkedHashMap<>())
                        .get(ref.getLong("id"));
                return stored == null ? ref : stored.copy();
            }
            return v;
        });
    }

    /**
     * A copy with each reference cut down to its entity and id, in the rows as well; an entry that
     * was neither loaded nor set, only read, is left out, so the stored one stays.
     */
    private static DynamicObject strip(DynamicObject bill) {
        DynamicObject copy = new DynamicObject(bill.getDataEntityType().getName());
        bill.getValues().forEach((k, v) -> {
            if (bill.isStartedEmpty(k)) {
                return;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = new DynamicObject(((DynamicObject) v).getDataEntityType().getName());
                ref.set("id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(strip(row)));
                v = rows;
            }
            copy.set(k, v);
        });
        return copy;
    }
}
