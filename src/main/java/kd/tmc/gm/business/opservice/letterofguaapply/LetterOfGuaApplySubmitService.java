/*
 * Runs when guarantee-letter applications are submitted. Change-type applications have the ids of
 * their referenced letters collected. Open-type applications that carry a credit limit occupy it
 * through confirmCreditLimit, with pre-use set to true and the bill's business date. Beneficiary
 * header fields are then refreshed for all entities, and the collected letters are loaded with
 * only bizstatus, set to changing and saved together.
 */
package kd.tmc.gm.business.opservice.letterofguaapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

public class LetterOfGuaApplySubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Also adds credit limit, currency and amount, which the save service's field list leaves
        // out.
        List<String> sl = super.getSelector();
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("amount");
        sl.add("bizdate");
        sl.add("letterofguarantee");
        sl.add("biztype");
        sl.add("entryentity");
        sl.add("entryentity.e_beneficiarytype");
        sl.add("entryentity.e_beneficiary");
        sl.add("entryentity.e_textbeneficiary");
        sl.add("beneficiarytype");
        sl.add("beneficiary");
        sl.add("textbeneficiary");

        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> letterOfGuaranteeIds = new ArrayList<>(10);
        for (DynamicObject applyDO : dataEntities) {
            if (LetterOfGuaApplyBizTypeEnum.isChangeLetter(applyDO.getString("biztype"))) {
                DynamicObject letterOfGuarantee = applyDO.getDynamicObject("letterofguarantee");
                Long id = (Long) letterOfGuarantee.get("id");
                letterOfGuaranteeIds.add(id);
            } else {
                // A type that is neither change nor open falls through with no action, and so does
                // an open application without a limit.
                if (LetterOfGuaApplyBizTypeEnum.isOpenLetter(applyDO.getString("biztype"))
                        && EmptyUtil.isNoEmpty(applyDO.getDynamicObject("creditlimit"))) {
                    //额度占用
                    CreditLimitServiceHelper.confirmCreditLimit(applyDO, null, true, applyDO.getDate("bizdate"));
                }
            }
        }
        LetterOfGuaranteeHelper.updateBeneficiaryType(dataEntities);
        //更新保函业务状态
        if (letterOfGuaranteeIds.size() > 0) {
            // Reached only when the batch held at least one change application; a duplicate id
            // simply repeats inside the in filter.
            DynamicObject[] letterOfGuarantees =
                    TmcDataServiceHelper.load("gm_letterofguarantee",
                            "bizstatus",
                            new QFilter("id", "in", letterOfGuaranteeIds).toArray());
            for (DynamicObject letterOfGuarantee : letterOfGuarantees) {
                letterOfGuarantee.set("bizstatus", BizStatusEnum.CHANGING.getValue());
            }
            TmcDataServiceHelper.save(letterOfGuarantees);
        }
    }
}
