// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;

/**
 * The use of guarantee contracts by business bills ("gm_guaranteeuse": guaranteecontract, bizbilltype,
 * bizbillid, amount, returnamount). A contract's duty amount is what its uses still hold.
 */
public class GuaranteeUseHelper {
    private static final String ENTITY = "gm_guaranteeuse";

    /** Sets dutyamount, and each guarantor's a_gdutyamount by its a_gratio; the contracts are not saved. */
    public static void updateDutyAmtAndA_GDutyAmt(DynamicObject[] contracts) {
        for (DynamicObject contract : contracts) {
            BigDecimal dutyAmount = BillStore.stored(ENTITY, new QFilter("guaranteecontract", "=", contract.getPkValue()).toArray())
                    .stream().map(use -> use.getBigDecimal("amount").subtract(use.getBigDecimal("returnamount")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            contract.set("dutyamount", dutyAmount);
            for (DynamicObject row : contract.getDynamicObjectCollection("entry_guaranteeorg")) {
                row.set("a_gdutyamount", dutyAmount.multiply(row.getBigDecimal("a_gratio")).divide(new BigDecimal(100)));
            }
        }
    }

    /** Returns each bean's amount from the uses of its business bill, the earliest use first. */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        Set<Object> contractIds = new LinkedHashSet<>();
        for (GuaranteeUseReturnBean bean : returns) {
            BigDecimal left = bean.getReturnAmount();
            for (DynamicObject use : BillStore.load(ENTITY, new QFilter("bizbillid", "=", bean.getBizBillId()).toArray())) {
                BigDecimal part = left.min(use.getBigDecimal("amount").subtract(use.getBigDecimal("returnamount")));
                left = left.subtract(part);
                use.set("returnamount", use.getBigDecimal("returnamount").add(part));
                use.set("returnbillid", bean.getReturnBillId());
                use.set("returnbilltype", bean.getReturnBillType());
                BillStore.save(use);
                contractIds.add(use.getLong("guaranteecontract"));
            }
        }
        updateContracts(contractIds);
    }

    /** Removes the uses of the business bills. */
    public static void cancelGuaranteeUse(List<Long> bizBillIds) {
        Set<Object> contractIds = new LinkedHashSet<>();
        for (DynamicObject use : BillStore.load(ENTITY, new QFilter("bizbillid", "in", bizBillIds).toArray())) {
            BillStore.delete(ENTITY, use.getPkValue());
            contractIds.add(use.getLong("guaranteecontract"));
        }
        updateContracts(contractIds);
    }

    public static void cancelGuaranteeUse(DynamicObject[] bills) {
        cancelGuaranteeUse(Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toList()));
    }

    private static void updateContracts(Set<Object> contractIds) {
        DynamicObject[] contracts = BillStore.load("gm_guaranteecontract", new QFilter("id", "in", contractIds).toArray())
                .toArray(new DynamicObject[0]);
        updateDutyAmtAndA_GDutyAmt(contracts);
        TmcDataServiceHelper.save(contracts);
    }
}
