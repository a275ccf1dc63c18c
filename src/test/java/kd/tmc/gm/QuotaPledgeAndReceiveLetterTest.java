/*
 * Checks the save and submit validation of guarantee quotas, pledge bills and receive letters.
 * Each test first expects the bill to pass, then edits the stored bill and expects a rerun by id
 * to return 0 with the listed error messages.
 */
package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class QuotaPledgeAndReceiveLetterTest extends JobTest {

    @Test
    void quotaSaveRefusesUsedOrLimitAmountsOverTheTotal() {
        assertEquals(1, run("gm_guaranteequota", "save", 202L));
        DynamicObject quota = stored("gm_guaranteequota", 202);
        quota.set("usedquota", 6000);
        row(quota, "entry_guaranteedorg").set("q_limitamount", 6000);
        row(quota, "entry_guaranteedorg").set("q_usedquota", 7000);
        assertEquals(0, run("gm_guaranteequota", "save", 202L));
        assertErrors("“总额度”不能小于“已用额度”。", "“限定额度”应小于或等于“总额度”", "被担保人分录“已用额度”应小于或等于“限定额度”");
    }

    @Test
    void quotaSubmitNeedsNamedGuaranteedOrgs() {
        assertEquals(1, run("gm_guaranteequota", "submit", 202L));
        assertEquals("B", stored("gm_guaranteequota", 202).getString("billstatus"));
        row(stored("gm_guaranteequota", 202), "entry_guaranteedorg").set("q_guaranteedorgtext", "");
        // A blank guaranteed-org text on the row is refused, and with the entry cleared the submit
        // is expected to fail with the empty-entry message.
        assertEquals(0, run("gm_guaranteequota", "submit", 202L));
        assertErrors("被担保人分录的被担保人不能为空。");
        stored("gm_guaranteequota", 202).getDynamicObjectCollection("entry_guaranteedorg").clear();
        assertEquals(0, run("gm_guaranteequota", "submit", 202L));
        assertErrors("被担保人分录不能为空。");
    }

    @Test
    void pledgeSaveRefusesEndBeforeBeginAndNegativeValues() {
        assertEquals(1, run("gm_pledgebill", "save", 301L));
        DynamicObject pledge = stored("gm_pledgebill", 301);
        // The end date is moved before the start and all three values are set to -1, each failing
        // its greater-than-0 check, so four messages are expected.
        pledge.set("enddate", "2026-01-01");
        pledge.set("initialappraisedvalue", -1);
        pledge.set("currentappraisedvalue", -1);
        pledge.set("originalvalue", -1);
        assertEquals(0, run("gm_pledgebill", "save", 301L));
        assertErrors("“开始日期”应早于“结束日期”。", "“最初评估价值”应大于0。", "“当前评估价值”应大于0。", "“原值”应大于0。");
    }

    @Test
    void receiveLetterSaveRefusesExpiryBeforeStart() {
        assertEquals(1, run("gm_receiveletter", "save", 1201L));
        // An expiry date before the start date is refused; the message allows equal dates, but
        // only the earlier case is run.
        stored("gm_receiveletter", 1201).set("expiredate", "2026-02-28");
        assertEquals(0, run("gm_receiveletter", "save", 1201L));
        assertErrors("“开函到期日”应晚于或等于“开函开始日”。");
    }
}
