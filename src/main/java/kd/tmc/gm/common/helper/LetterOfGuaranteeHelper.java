/*
 * Batch updates for letters of guarantee: header beneficiary fields taken from the beneficiary
 * entry, the cancelled status stamp, status copied to receive letters created from a letter, and a
 * letter's credit-limit use turned back into an advance hold. updateBeneficiaryType and
 * updateCancelRelFields only set fields, while updateSuretyStatus saves the receive letters
 * itself.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * description: 保函公共方法
 */
public class LetterOfGuaranteeHelper {

    /**
     * Copies the first beneficiary row into the header; with more than one row the end flag is
     * appended to the text beneficiary; with no rows the header is cleared.
     */
    public static void updateBeneficiaryType(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection beneficiaryCollection = bill.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(beneficiaryCollection)) {
                DynamicObject first = beneficiaryCollection.get(0);
                bill.set("beneficiarytype", first.getString("e_beneficiarytype"));
                bill.set("beneficiary", first.getString("e_beneficiary"));
                bill.set("textbeneficiary", first.getString("e_textbeneficiary"));
                if (beneficiaryCollection.size() > 1) {
                    // Example: first text Org A with three rows gives textbeneficiary Org A等.
                    bill.set("textbeneficiary", first.getString("e_textbeneficiary") + getEndFlag());
                }
            } else {
                bill.set("beneficiarytype", null);
                // beneficiary is reset to id 0, not null, while the two text fields become null.
                bill.set("beneficiary", 0L);
                bill.set("textbeneficiary", null);
            }
        }
    }

    public static String getEndFlag() {
        return "等";
    }

    /**
     * 注销：业务状态置为已注销，记录注销时间与修改时间
     */
    public static void updateCancelRelFields(DynamicObject[] letters, String operation) {
        // One timestamp serves the whole batch, so every letter gets the same cancelled and modify
        // time.
        Date now = new Date();
        for (DynamicObject letter : letters) {
            letter.set("bizstatus", BizStatusEnum.CANCELLED.getValue());
            letter.set("cancelledtime", now);
            letter.set("modifytime", now);
        }
    }

    /**
     * 由保函生成的收函同步业务状态
     */
    public static void updateSuretyStatus(DynamicObject letter, String status) {
        // Matches on the letter's id together with the source type gm_letterofguarantee.
        DynamicObject[] receiveLetters = TmcDataServiceHelper.load("gm_receiveletter", "bizstatus", new QFilter[]{
                new QFilter("sourcebillid", "=", letter.getPkValue()),
                new QFilter("sourcebilltype", "=", "gm_letterofguarantee")});
        for (DynamicObject receiveLetter : receiveLetters) {
            receiveLetter.set("bizstatus", status);
        }
        TmcDataServiceHelper.save(receiveLetters);
    }

    /**
     * 额度还原为预占额度：取消保函的实占额度，以其未归还金额重新预占
     */
    public static void change2PreUseCreditLimt(DynamicObject[] letters) {
        for (DynamicObject letter : letters) {
            if (EmptyUtil.isEmpty(letter.getDynamicObject("creditlimit"))) {
                continue;
            }
            // The amount returned by cancelling the actual use becomes a new advance hold dated at
            // bizdate; a result of zero or less creates no new hold.
            BigDecimal amount = CreditLimitServiceHelper.cancelCreditLimit(letter, null, false);
            if (amount.signum() > 0) {
                CreditLimitServiceHelper.confirmCreditLimit(letter, amount, true, letter.getDate("bizdate"));
            }
        }
    }
}
