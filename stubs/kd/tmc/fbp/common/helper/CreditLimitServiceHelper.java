// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;

/**
 * The use of a credit limit by bills ("fbp_creditlimituse"): one row per bill and kind of use,
 * a pre-use (held by a bill in process) or an actual use, with the amount returned so far.
 */
public class CreditLimitServiceHelper {
    private static final String ENTITY = "fbp_creditlimituse";

    /** The bill takes the amount (its own amount when null) of its credit limit. */
    public static void confirmCreditLimit(DynamicObject bill, BigDecimal amount, boolean isPreUse, Date date) {
        DynamicObject use = new DynamicObject(ENTITY);
        use.set("creditlimit", bill.getDynamicObject("creditlimit"));
        use.set("billtype", bill.getDataEntityType().getName());
        use.set("billid", bill.getPkValue());
        use.set("amount", amount == null ? bill.getBigDecimal("amount") : amount);
        use.set("returnamount", BigDecimal.ZERO);
        use.set("preuse", isPreUse);
        use.set("date", date);
        BillStore.save(use);
    }

    /** Removes the bill's use of that kind and gives back the amount it still held. */
    public static BigDecimal cancelCreditLimit(DynamicObject bill, BigDecimal amount, boolean isPreUse) {
        BigDecimal held = BigDecimal.ZERO;
        for (DynamicObject use : uses(bill, isPreUse)) {
            held = held.add(held(use));
            BillStore.delete(ENTITY, use.getPkValue());
        }
        return held;
    }

    /** Returns an amount of the source bill's use of that kind, at most what it still holds, on behalf of the return bill. */
    public static void returnCreditLimit(DynamicObject srcBill, DynamicObject returnBill, boolean isPreUse, BigDecimal amount,
                                         long returnBillId, boolean isUsed, Date date) {
        List<DynamicObject> uses = uses(srcBill, isPreUse);
        if (uses.isEmpty()) {
            return;
        }
        DynamicObject use = uses.get(0);
        use.set("returnamount", use.getBigDecimal("returnamount").add(amount.min(held(use))));
        use.set("returnbillid", returnBillId);
        use.set("returnbilltype", returnBill.getDataEntityType().getName());
        use.set("returndate", date);
        BillStore.save(use);
    }

    /** What the use still holds: its amount less what was returned. */
    private static BigDecimal held(DynamicObject use) {
        return use.getBigDecimal("amount").subtract(use.getBigDecimal("returnamount"));
    }

    private static List<DynamicObject> uses(DynamicObject bill, boolean isPreUse) {
        QFilter filter = new QFilter("billtype", "=", bill.getDataEntityType().getName())
                .and(new QFilter("billid", "=", bill.getPkValue()))
                .and(new QFilter("preuse", "=", isPreUse));
        return BillStore.load(ENTITY, filter.toArray());
    }
}
