/*
 * Drives the guarantee apply operations save, delete, audit, unaudit and unsubmit against the
 * example bills and checks what ends up stored. Each test edits bills in the store, runs one
 * operation by id, then reads back stored bills, quota totals and the operation log. run returns
 * how many bills passed, so 0 means the operation was refused.
 */
package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.host.OperationRunner;

class GuaranteeApplyTest extends JobTest {

    @Test
    void saveFillsTheGuarantorFromItsName() {
        // With the guarantor id cleared, save has to resolve the name text and write id 101 back.
        row(stored("gm_guaranteeapply", 501), "entry_guaranteeorg").set("a_guaranteeorg", 0L);
        assertEquals(1, run("gm_guaranteeapply", "save", 501L));
        assertEquals(101L, row(stored("gm_guaranteeapply", 501), "entry_guaranteeorg").getLong("a_guaranteeorg"));
    }

    @Test
    void saveRefusesUnknownGuarantorCreditorAsGuaranteedAndEndBeforeBegin() {
        DynamicObject apply = stored("gm_guaranteeapply", 501);
        row(apply, "entry_guaranteeorg").set("a_guaranteeorgtext", "Nobody");
        // Creditor 102 is the same org as the guaranteed party, which gives the second error; all
        // three errors come from a single run.
        apply.set("creditor", 102L);
        // The end date is moved before the begin date for the third error.
        apply.set("enddate", "2026-02-01");
        assertEquals(0, run("gm_guaranteeapply", "save", 501L));
        assertErrors("担保人分录第1行对应的基础资料不存在", "被担保人分录第1行中被担保人和债权人不能相同", "预计担保结束日期必须大于预计担保开始日期");
    }

    @Test
    void saveRefusesASecondChangeApplyOnOneContract() {
        DynamicObject other = stored("gm_guaranteeapply", 501);
        // Apply 501 becomes a submitted apply on contract 401, so saving apply 502 counts as a
        // second change of that contract.
        other.set("billstatus", "B");
        other.set("guacontract", ref("gm_guaranteecontract", 401));
        stored("gm_guaranteeapply", 502).set("enddate", "2026-01-01");
        assertEquals(0, run("gm_guaranteeapply", "save", 502L));
        assertErrors("变更中，请不要重复操作。", "担保结束日期必须大于担保开始日期。");
    }

    @Test
    void saveChecksAmountsRatiosOwnOrgsAndDroppedGuaranteedOrgs() {
        DynamicObject apply = stored("gm_guaranteeapply", 502);
        row(apply, "entry_guaranteeorg").set("a_gamount", 3000);
        // A guarantor amount of 3000 plus a duplicated guarantor row give both the over-amount and
        // the single own-org errors.
        apply.getDynamicObjectCollection("entry_guaranteeorg").add(row(apply, "entry_guaranteeorg").copy());
        DynamicObject guaranteed = row(apply, "entry_guaranteedorg");
        guaranteed.set("b_gratio", 90);
        guaranteed.set("b_gamount", 2000);
        // Ratio 90 and amount 2000 break both sums, and renaming the row to Org A drops Org B,
        // which is refused because of its debt link.
        guaranteed.set("b_guaranteedorgtext", "Org A");
        assertEquals(0, run("gm_guaranteeapply", "save", 502L));
        assertErrors("“担保金额”不允许大于“担保合约金额”。", "“被担保比例”总和必须等于100%。", "“被担保金额”总和必须等于“担保合约金额”。",
                "“担保人分录”信息只能选择一个“本组织”。", "被担保人“Org B”已发生债务关联，不允许删除。");
    }

    @Test
    void deleteRemovesTheApply() {
        assertEquals(1, run("gm_guaranteeapply", "delete", 502L));
        assertNull(stored("gm_guaranteeapply", 502));
    }

    @Test
    void deleteRefusesWhenTheContractQuotaIsNegative() {
        // A negative available quota on quota 202 makes the delete check fail, so the apply stays
        // stored.
        stored("gm_guaranteequota", 202).set("availablequota", -1);
        assertEquals(0, run("gm_guaranteeapply", "delete", 502L));
        assertErrors("删除后将导致被担保人分录第1行的担保额度可用额度为负数");
        assertNotNull(stored("gm_guaranteeapply", 502));
    }

    @Test
    void auditWritesTheChangeOntoTheContract() {
        DynamicObject apply = stored("gm_guaranteeapply", 502);
        // With isneedreg false the audited contract ends up doing; the audit in the next test
        // keeps the example's value and expects registed.
        apply.set("isneedreg", false);
        apply.getDynamicObjectCollection("censureentity").add(row(apply, "ensureentity").copy());
        run("gm_guaranteeapply", "audit", 502L);
        assertTrue(stored("gm_guaranteeapply", 502).getDynamicObjectCollection("censureentity").isEmpty());
        DynamicObject contract = stored("gm_guaranteecontract", 401);
        assertAmount(2500, contract, "amount");
        assertEquals("2027-06-30", day(contract, "enddate"));
        assertEquals("doing", contract.getString("bizstatus"));
        assertAmount(500, row(contract, "entry_guaranteeorg"), "a_gdutyamount");
        assertEquals("C", stored("gm_guaranteeapply", 502).getString("billstatus"));
    }

    @Test
    void auditThenUnauditRestoresTheContractFromItsHistory() {
        BillStore.delete("gm_guaranteeuse", 1101L);
        run("gm_guaranteeapply", "audit", 502L);
        assertEquals("registed", stored("gm_guaranteecontract", 401).getString("bizstatus"));
        // Audit then unaudit must bring back the contract's earlier amount, end date, guarantor
        // amount and status, plus pledge value 3000, available 8500 on quota 201 and no change
        // history.
        run("gm_guaranteeapply", "unaudit", 502L);
        DynamicObject contract = stored("gm_guaranteecontract", 401);
        assertAmount(2000, contract, "amount");
        assertEquals("2026-12-31", day(contract, "enddate"));
        assertAmount(2000, row(contract, "entry_guaranteeorg"), "a_gamount");
        assertEquals("changing", contract.getString("bizstatus"));
        assertAmount(3000, stored("gm_pledgebill", 301), "pledgevalue");
        assertAmount(8500, stored("gm_guaranteequota", 201), "availablequota");
        assertTrue(BillStore.stored("fbp_billchangehistory", null).isEmpty());
    }

    @Test
    void unauditReturnsTheQuotaAndDeletesTheSavedContract() {
        // Unaudit of the new apply 501 returns its quota, deletes use 211 through the delete
        // operation, and removes contract 401 while that contract is still only saved.
        run("gm_guaranteeapply", "unaudit", 501L);
        assertAmount(10000, stored("gm_guaranteequota", 201), "availablequota");
        assertAmount(0, stored("gm_guaranteequota", 202), "usedquota");
        assertTrue(BillStore.stored("gm_guaranteequotause", null).isEmpty());
        assertTrue(OperationRunner.log().contains("gm_guaranteequotause 211: deleted"), OperationRunner.log().toString());
        assertNull(stored("gm_guaranteecontract", 401));
        assertEquals("A", stored("gm_guaranteeapply", 501).getString("billstatus"));
    }

    @Test
    void unauditKeepsAContractPastSave() {
        // Status C on the contract is enough for unaudit to keep it.
        stored("gm_guaranteecontract", 401).set("billstatus", "C");
        run("gm_guaranteeapply", "unaudit", 501L);
        assertNotNull(stored("gm_guaranteecontract", 401));
    }

    @Test
    void unsubmitReturnsTheQuotaOfAChangeOrOfTheApply() {
        // Unsubmit of change apply 502 returns quota on both 201 and 202 and leaves censureentity
        // out of the loaded values.
        run("gm_guaranteeapply", "unsubmit", 502L);
        assertAmount(8500, stored("gm_guaranteequota", 201), "availablequota");
        assertAmount(3500, stored("gm_guaranteequota", 202), "availablequota");
        DynamicObject apply = stored("gm_guaranteeapply", 502);
        assertEquals("A", apply.getString("billstatus"));
        assertEquals(1, apply.getDynamicObjectCollection("ensureentity").size());
        assertEquals(1, apply.getDynamicObjectCollection("morentity").size());
        assertFalse(apply.getValues().containsKey("censureentity"));
        // Unsubmitting 501 afterwards adds a further 2000 to quota 201, from 8500 to 10500.
        run("gm_guaranteeapply", "unsubmit", 501L);
        assertAmount(10500, stored("gm_guaranteequota", 201), "availablequota");
    }
}
