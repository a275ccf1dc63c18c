// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;

/** Flat rows read from the store: "a, b.c as d, entry.f" gives one row per row of the entry. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : BillStore.stored(entity, filters)) {
            String entry = null;
            for (String field : fields.split(",")) {
                String head = field.trim().split("[. ]")[0];
                if (entry == null && bill.getValues().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> rows = new ArrayList<>(entry == null ? new ArrayList<>() : bill.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                DynamicObject flat = new DynamicObject(entity);
                for (String field : fields.split(",")) {
                    String[] parts = field.trim().split("\\s+as\\s+");
                    String path = parts[0].trim();
                    Object value;
                    if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                        value = row == null ? null : path.equals(entry) ? row.getPkValue() : row.get(path.substring(entry.length() + 1));
                    } else {
                        value = bill.get(path);
                    }
                    flat.set(parts.length > 1 ? parts[1].trim() : path,
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the matching bills, in store order; a negative limit takes them all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String order, int limit) {
        List<Object> ids = new ArrayList<>();
        // The order argument is ignored in this stub, so ids keep store order, unlike the
        // platform, which sorts them by that order.
        BillStore.stored(entity, filters).stream().limit(limit < 0 ? Long.MAX_VALUE : limit)
                .forEach(bill -> ids.add(bill.getPkValue()));
        return ids;
    }
}
