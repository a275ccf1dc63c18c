/*
 * Runs when guarantee-letter applications are saved. For change-type applications it collects the
 * ids of the letters they reference. For open-type applications that are both reissued and in
 * submitted status, it reconciles the credit limit against the value stored in the database.
 * Beneficiary header fields are then refreshed for every entity. Finally, all collected letters
 * are loaded with only bizstatus, set to changing and saved in one batch.
 */
package kd.tmc.gm.business.opservice.letterofguaapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.enums.LetterOfGuaApplyBizTypeEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * description: 保存跟踪服务
 */
public class LetterOfGuaApplySaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list with the letter reference, the business type and the
        // beneficiary entry and header fields, so they are loaded before process runs.
        List<String> sl = super.getSelector();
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
            if (LetterOfGuaApplyBizTypeEnum.isChangeLetter(applyDO.getString("biztype"))) {//变更跟踪
                DynamicObject letterOfGuarantee = applyDO.getDynamicObject("letterofguarantee");
                // Assumes a change application always references a letter. The id is only
                // collected here so that all letters are loaded and saved once, after the loop.
                Long id = (Long) letterOfGuarantee.get("id");
                letterOfGuaranteeIds.add(id);
            } else if (LetterOfGuaApplyBizTypeEnum.isOpenLetter(applyDO.getString("biztype"))) {//开立与注册跟踪
                //是否补登
                boolean isReissue = applyDO.getBoolean("isreissue");
                //是否使用预占额度
                boolean isPreUse = BillStatusEnum.SUBMIT.getValue().equals(applyDO.getString("billstatus"));

                // Only a reissued bill already in submitted status touches the limit, and it
                // passes isPreUse as true; for any other open bill this save makes no limit call.
                if (isReissue && isPreUse) {//变更额度
                    //原单保存值
                    DynamicObjectCollection lgFromDbDO = QueryServiceHelper.query(
                            "gm_letterofguaapply",
                            "creditlimit",
                            new QFilter[]{new QFilter("id", "=", applyDO.getPkValue())});
                    // Stays 0 when the query returns no row, for example when the bill has never
                    // been saved before.
                    long origClId = 0;
                    if (EmptyUtil.isNoEmpty(lgFromDbDO)) {
                        origClId = lgFromDbDO.get(0).getLong("creditlimit");
                    }

                    // The entity passed in already carries the edited limit, so only the database
                    // row still shows the old one; comparing the two tells whether a limit was
                    // gained, dropped or switched.
                    DynamicObject clDO = applyDO.getDynamicObject("creditlimit");
                    // Stored 0 with a limit now set confirms the new one; a stored limit with none
                    // now cancels it; both present cancels and then confirms again, even when the
                    // id is unchanged; neither present makes no call.
                    if (EmptyUtil.isEmpty(origClId) && EmptyUtil.isNoEmpty(clDO)) {//无原额度，现在有额度
                        CreditLimitServiceHelper.confirmCreditLimit(applyDO, null, isPreUse, applyDO.getDate("bizdate"));
                    } else if (EmptyUtil.isNoEmpty(origClId) && EmptyUtil.isEmpty(clDO)) {
                        //有原额度，现在无额度
                        CreditLimitServiceHelper.cancelCreditLimit(applyDO, null, isPreUse);
                    } else if (EmptyUtil.isNoEmpty(origClId) && EmptyUtil.isNoEmpty(clDO)) {
                        //有原额度，现在修改成另一个额度
                        CreditLimitServiceHelper.cancelCreditLimit(applyDO, null, isPreUse);
                        CreditLimitServiceHelper.confirmCreditLimit(applyDO, null, isPreUse, applyDO.getDate("bizdate"));
                    }
                }
            }
        }
        LetterOfGuaranteeHelper.updateBeneficiaryType(dataEntities);
        //更新保函业务状态
        if (letterOfGuaranteeIds.size() > 0) {
            // Only bizstatus is loaded, since it is the single field set below.
            DynamicObject[] letterOfGuarantees = TmcDataServiceHelper.load("gm_letterofguarantee",
                    "bizstatus",
                    new QFilter("id",
                            "in",
                            letterOfGuaranteeIds).toArray());
            for (DynamicObject letterOfGuarantee : letterOfGuarantees) {
                letterOfGuarantee.set("bizstatus", BizStatusEnum.CHANGING.getValue());
            }
            TmcDataServiceHelper.save(letterOfGuarantees);
        }
    }

    /**
     * Copies the first entry row's beneficiary fields into the header. With more than one row, the
     * helper's end flag is appended to the text beneficiary. With no rows the header is cleared,
     * with beneficiary set to 0L rather than null.
     */
    private void updateBeneficiaryType(DynamicObject applyDO) {
        DynamicObjectCollection beneficiaryCollection = applyDO.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isNoEmpty(beneficiaryCollection)) {
            applyDO.set("beneficiarytype", beneficiaryCollection.get(0).getString("e_beneficiarytype"));
            applyDO.set("beneficiary", beneficiaryCollection.get(0).getString("e_beneficiary"));
            applyDO.set("textbeneficiary", beneficiaryCollection.get(0).getString("e_textbeneficiary"));
            if (beneficiaryCollection.size() > 1) {
                applyDO.set("textbeneficiary",
                        beneficiaryCollection.get(0).getString("e_textbeneficiary") + LetterOfGuaranteeHelper.getEndFlag());
            }
        } else {
            applyDO.set("beneficiarytype", null);
            applyDO.set("beneficiary", 0L);
            applyDO.set("textbeneficiary", null);
        }
    }
}
