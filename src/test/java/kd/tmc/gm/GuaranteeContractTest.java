/*
 * Runs guarantee contract save, submit and unclose against the example bills and checks the
 * errors, warnings and stored fields that result. Contract 402 is the closed contract the unclose
 * cases start from.
 */
package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.host.OperationRunner;

class GuaranteeContractTest extends JobTest {

    @Test
    void saveRefusesInconsistentAmountsAndOwnOrgs() {
        // A first save of the unchanged example passes, so each later error comes from the edits
        // below.
        assertEquals(1, run("gm_guaranteecontract", "save", 401L));
        DynamicObject contract = stored("gm_guaranteecontract", 401);
        row(contract, "entry_guaranteeorg").set("a_gamount", 3000);
        row(contract, "entry_guaranteedorg").set("b_gratio", 60);
        // Ratio 60 on a duplicated guaranteed row totals 120, and the copy repeats the own org.
        contract.getDynamicObjectCollection("entry_guaranteedorg").add(row(contract, "entry_guaranteedorg").copy());
        assertEquals(0, run("gm_guaranteecontract", "save", 401L));
        assertErrors("“担保金额”不允许大于“担保合约金额”。", "“被担保比例”总和必须等于100%。", "“被担保金额”总和必须等于“担保合约金额”。",
                "“被担保人分录”信息只能选择一个“本组织”。");
    }

    @Test
    void submitPassesWithinTheQuotasAndWarnsOfUnequalSums() {
        // An ensure amount of 500 makes the guarantee-info sum differ from the contract amount,
        // which submit only warns about.
        row(stored("gm_guaranteecontract", 401), "ensureentity").set("e_amount", 500);
        assertEquals(1, run("gm_guaranteecontract", "submit", 401L));
        assertNoErrors();
        assertTrue(OperationRunner.log().stream().anyMatch(m -> m.contains("担保信息中的金额之和不等于担保合约金额")));
        assertEquals("B", stored("gm_guaranteecontract", 401).getString("billstatus"));
    }

    @Test
    void submitRefusesShortClosedOrOrgLimitedQuotas() {
        // Three separate quota faults: only 1000 available on 201, quota 202 disabled, and a 2500
        // limit on its guaranteed row.
        stored("gm_guaranteequota", 201).set("availablequota", 1000);
        DynamicObject quota = stored("gm_guaranteequota", 202);
        quota.set("enable", "0");
        row(quota, "entry_guaranteedorg").set("q_limitamount", 2500);
        assertEquals(0, run("gm_guaranteecontract", "submit", 401L));
        assertErrors("担保人分录第1行担保额度金额不足", "被担保人分录第1行担保额度单已关闭或被反审核", "被担保人分录第1行的“担保额度”不足");
        assertEquals("A", stored("gm_guaranteecontract", 401).getString("billstatus"));
    }

    @Test
    void submitRefusesAPledgeThatIsNotAudited() {
        stored("gm_pledgebill", 301).set("billstatus", "B");
        assertEquals(0, run("gm_guaranteecontract", "submit", 401L));
        assertErrors("担保信息中所选的抵质押物非已审核状态或已被注销");
    }

    @Test
    void uncloseStoresAClosedContractWithinQuota() {
        assertEquals(1, run("gm_guaranteecontract", "unclose", 402L));
        assertNoErrors();
        DynamicObject contract = stored("gm_guaranteecontract", 402);
        assertEquals("doing", contract.getString("bizstatus"));
        assertNull(contract.get("closeuser"));
        assertNull(contract.get("closetime"));
    }

    @Test
    void uncloseRefusesOpenOrChangedContractsAndShortQuota() {
        // ischange on 402 and only 600 available on 201 add the change and quota errors to the
        // status errors; nothing on 402 is stored.
        stored("gm_guaranteecontract", 402).set("ischange", true);
        stored("gm_guaranteequota", 201).set("availablequota", 600);
        assertEquals(0, run("gm_guaranteecontract", "unclose", 401L, 402L));
        assertErrors("单据状态非已审核，不允许反关闭。", "担保合同非已关闭，不允许反关闭。", "已发生变更的担保合同不允许反关闭。",
                "担保人分录第1行担保额度金额不足");
        assertEquals("closed", stored("gm_guaranteecontract", 402).getString("bizstatus"));
        assertEquals("admin", stored("gm_guaranteecontract", 402).getString("closeuser"));
    }

    @Test
    void uncloseNeedsARateAndSkipsDisabledQuotas() {
        // With rate 3 gone there is no USD to CNY rate; once quota 201 is disabled it is never
        // converted and unclose passes.
        BillStore.delete("bd_exrate", 3L);
        assertEquals(0, run("gm_guaranteecontract", "unclose", 402L));
        assertErrors("没有找到USD币种和CNY币种的转换汇率。");
        stored("gm_guaranteequota", 201).set("enable", "0");
        assertEquals(1, run("gm_guaranteecontract", "unclose", 402L));
    }
}
