/*
 * Drives letter-of-guarantee operations through run and checks, by entity and id, what each
 * operation is expected to leave on the letter, its applications and the linked credit limit and
 * guarantee uses. Application save and submit are checked for the letter moving to changing, the
 * beneficiary text and a held credit limit amount. Cancel and claim are checked for returned
 * amounts. Unaudit and unsubmit are checked for deleted linked bills and a credit limit held again
 * as a pre-use.
 */
package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;

class LetterOfGuaranteeTest extends JobTest {

    /**
     * Finds the credit limit uses whose billid is the given bill, so a test can count them or read
     * the first one.
     */
    private static List<DynamicObject> creditLimitUses(long billId) {
        return stored("fbp_creditlimituse", "billid", billId);
    }

    @Test
    void applySaveMarksTheLetterChangingAndFillsTheBeneficiary() {
        // Two application ids go in and a count of 2 is expected; saving them is expected to move
        // letter 801 to changing.
        assertEquals(2, run("gm_letterofguaapply", "save", 701L, 702L));
        assertEquals("changing", stored("gm_letterofguarantee", 801).getString("bizstatus"));
        // Application 701's text beneficiary is expected to be the first name followed by 等, while
        // 702 holds the plain name and the bos_org beneficiary type.
        assertEquals("Bank C等", stored("gm_letterofguaapply", 701).getString("textbeneficiary"));
        assertEquals("Bank C", stored("gm_letterofguaapply", 702).getString("textbeneficiary"));
        assertEquals("bos_org", stored("gm_letterofguaapply", 702).getString("beneficiarytype"));
        // A save alone is expected to write a credit limit use of 300 against application 701.
        assertAmount(300, creditLimitUses(701).get(0), "amount");
    }

    @Test
    void applySaveMovesThePreUseWithTheCreditLimit() {
        run("gm_letterofguaapply", "save", 701L);
        // A second save of the same application must update its use rather than add one, so the
        // count stays at 1.
        run("gm_letterofguaapply", "save", 701L);
        assertEquals(1, creditLimitUses(701).size());
        // BillStore.load hands out a copy, so the edits to apply reach the store only through the
        // two saves that pass the bill itself.
        DynamicObject apply = BillStore.load("gm_letterofguaapply", new QFilter("id", "=", 701L).toArray()).get(0);
        apply.set("creditlimit", null);
        run("gm_letterofguaapply", "save", apply);
        // Clearing the credit limit drops the use entirely; setting limit 902 back creates a use
        // again, flagged as a pre-use.
        assertTrue(creditLimitUses(701).isEmpty());
        apply.set("creditlimit", ref("fbp_creditlimit", 902));
        run("gm_letterofguaapply", "save", apply);
        assertTrue(creditLimitUses(701).get(0).getBoolean("preuse"));
        // Unlike the earlier save that cleared the credit limit, this one also has isreissue
        // false, and the single use is expected to stay.
        stored("gm_letterofguaapply", 701).set("isreissue", false);
        stored("gm_letterofguaapply", 701).set("creditlimit", null);
        run("gm_letterofguaapply", "save", 701L);
        assertEquals(1, creditLimitUses(701).size());
    }

    @Test
    void applySubmitHoldsTheCreditLimit() {
        // Beyond what save does, submit is expected to hold 300 as a pre-use, and the runner's
        // status table sets 702's billstatus to B.
        assertEquals(2, run("gm_letterofguaapply", "submit", 701L, 702L));
        DynamicObject use = creditLimitUses(701).get(0);
        assertTrue(use.getBoolean("preuse"));
        assertAmount(300, use, "amount");
        assertEquals("changing", stored("gm_letterofguarantee", 801).getString("bizstatus"));
        assertEquals("B", stored("gm_letterofguaapply", 702).getString("billstatus"));
    }

    @Test
    void cancelReturnsTheCreditLimitAndTheGuaranteeUse() {
        // The date variable given to cancel is expected to come back as the letter's canceldate in
        // yyyy-MM-dd form.
        assertEquals(1, run("gm_letterofguarantee", "cancel", 801L, "date=2026-06-30"));
        DynamicObject letter = stored("gm_letterofguarantee", 801);
        assertEquals("cancelled", letter.getString("bizstatus"));
        assertEquals("2026-06-30", day(letter, "canceldate"));
        // Cancelling is expected to return the full 500 on both the credit limit use and the
        // guarantee use, and to bring the contract's duty amount to 0.
        assertAmount(500, stored("fbp_creditlimituse", 1001), "returnamount");
        assertAmount(500, stored("gm_guaranteeuse", 1101), "returnamount");
        assertAmount(0, stored("gm_guaranteecontract", 401), "dutyamount");
    }

    @Test
    void claimReturnsTheLimitAndMarksTheReceiveLetterClaimed() {
        // 100 is already returned before the claim, and the return is expected to end at 500, not
        // 600, so the claim brings it up to the full amount rather than adding 500 on top.
        stored("fbp_creditlimituse", 1001).set("returnamount", 100);
        assertEquals(1, run("gm_letterofguarantee", "claim", 801L, "date=2026-07-01"));
        DynamicObject letter = stored("gm_letterofguarantee", 801);
        assertEquals("claimed", letter.getString("bizstatus"));
        assertEquals("2026-07-01", day(letter, "claimdate"));
        // The claim is also expected to mark receive letter 1201 as claimed.
        assertEquals("claimed", stored("gm_receiveletter", 1201).getString("bizstatus"));
        assertAmount(500, stored("fbp_creditlimituse", 1001), "returnamount");
        assertAmount(500, stored("gm_guaranteeuse", 1101), "returnamount");
    }

    @Test
    void unauditDeletesTheSavedReceiveLetterAndHoldsTheLimitAgain() {
        assertEquals(1, run("gm_letterofguarantee", "unaudit", 801L));
        DynamicObject letter = stored("gm_letterofguarantee", 801);
        assertEquals("registering", letter.getString("bizstatus"));
        assertFalse(letter.getBoolean("genreceiveletter"));
        assertEquals("A", letter.getString("billstatus"));
        // Unaudit is expected to delete the receive letter and the guarantee use, clear
        // genreceiveletter and hold 500 of the credit limit again as a pre-use.
        assertNull(stored("gm_receiveletter", 1201));
        assertNull(stored("gm_guaranteeuse", 1101));
        assertTrue(creditLimitUses(801).get(0).getBoolean("preuse"));
        assertAmount(500, creditLimitUses(801).get(0), "amount");
    }

    @Test
    void unsubmitCancelsTheGuaranteeUseAndHoldsTheLimitAgain() {
        // Unsubmit is expected to remove the guarantee use but keep exactly one credit limit use,
        // turned back into a pre-use.
        assertEquals(1, run("gm_letterofguarantee", "unsubmit", 801L));
        assertNull(stored("gm_guaranteeuse", 1101));
        assertEquals(1, creditLimitUses(801).size());
        assertTrue(creditLimitUses(801).get(0).getBoolean("preuse"));
        assertEquals("registered", stored("gm_letterofguarantee", 801).getString("bizstatus"));
    }
}
