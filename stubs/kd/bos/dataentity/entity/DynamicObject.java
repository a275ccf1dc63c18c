// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bill, an entry row or a reference: an entity name and its field values. A DynamicObject held
 * by a field is a reference; one held by a DynamicObjectCollection is an entry row.
 */
public class DynamicObject extends DataEntityBase {
    private final Type type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The entries that the getter started, neither loaded nor set. */
    private final Set<String> started = new HashSet<>();

    public DynamicObject(String entityName) {
        this.type = new Type(entityName);
    }

    public Type getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        started.remove(name);
        values.put(name, value);
    }

    /** Reads a field; "ref.field" reads through a reference. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }

    /** Dates are Date values, or text as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry that the bill does not hold yet starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> {
            started.add(k);
            return new DynamicObjectCollection();
        });
    }

    /** Whether the field is an entry that the getter started and that is still empty: nothing to write back. */
    public boolean isStartedEmpty(String name) {
        return started.contains(name) && ((DynamicObjectCollection) values.get(name)).isEmpty();
    }

    /** A deep copy: entry rows are copied, references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection ? copyRows((DynamicObjectCollection) v) : v));
        return copy;
    }

    private static DynamicObjectCollection copyRows(DynamicObjectCollection rows) {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        rows.forEach(row -> copy.add(row.copy()));
        return copy;
    }

    public static class Type {
        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
