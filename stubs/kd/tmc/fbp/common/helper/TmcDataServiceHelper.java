// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Loads and saves bills in the store. */
public class TmcDataServiceHelper {

    /** The whole bill, or null when there is none with that id. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> bills = BillStore.load(entityName, new QFilter("id", "=", pk).toArray());
        return bills.isEmpty() ? null : bills.get(0);
    }

    /** The bill with the fields named (comma separated), or null when there is none with that id. */
    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        DynamicObject bill = loadSingle(pk, entityName);
        return bill == null ? null : BillStore.project(bill, Arrays.asList(fields.split(",")));
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    public static void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BillStore.stored(entityName, filters).isEmpty();
    }

    /** A new bill with the given id, not stored. */
    public static DynamicObject newDynamicObject(String entityName, Object id) {
        DynamicObject bill = new DynamicObject(entityName);
        bill.set("id", id);
        return bill;
    }
}
