// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.helper;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;

/** The change history of a bill ("fbp_billchangehistory"): each record keeps a copy of the bill as it was. */
public class BillChangeHistoryHelper {
    private static final String ENTITY = "fbp_billchangehistory";

    public static void addChangeHistory(Long srcBillId, String srcEntity, String srcBillNo, String remark,
                                        String changeType, DynamicObject bill) {
        DynamicObject history = new DynamicObject(ENTITY);
        history.set("srcbillid", srcBillId);
        history.set("srcentity", srcEntity);
        history.set("srcbillno", srcBillNo);
        history.set("remark", remark);
        history.set("changetype", changeType);
        history.set("billentity", bill.getDataEntityType().getName());
        history.set("billid", bill.getPkValue());
        history.getDynamicObjectCollection("snapshot").add(bill.copy());
        BillStore.save(history);
    }

    /** The bill as the last record kept it; the record is removed. Null when there is none. */
    public static DynamicObject genDelChangeHistory(Long billId, String entityName) {
        QFilter filter = new QFilter("billentity", "=", entityName).and(new QFilter("billid", "=", billId));
        DynamicObject history = BillStore.stored(ENTITY, filter.toArray()).stream()
                .max(Comparator.comparingLong(h -> h.getLong("id"))).orElse(null);
        if (history == null) {
            return null;
        }
        BillStore.delete(ENTITY, history.getPkValue());
        DynamicObject bill = new DynamicObject(entityName);
        bill.getValues().putAll(history.getDynamicObjectCollection("snapshot").get(0).copy().getValues());
        return bill;
    }
}
