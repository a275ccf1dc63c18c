/*
 * Marks guarantee letters as claimed on the date given by the operation variable date. Each letter
 * gets claimdate and the claimed status, returns its credit limit if one is set, and the claimed
 * status is passed to the helper that updates surety status. The guarantee-balance occupation is
 * then released for all letters before the single save, the reverse of the order used in the
 * cancel service.
 */
package kd.tmc.gm.business.opservice.letterofguarantee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * description: 赔付服务
 */
public class LetterOfGuaranteeClaimService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("creditlimit");
        sl.add("amount");
        sl.add("claimdate");
        sl.add("bizstatus");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        String date = (String) this.operationVariable.get("date");
        for (DynamicObject lgDO : dataEntities) {
            // Parsed from yyyy-MM-dd text on every pass, so all letters share one claim date.
            Date claimDate = DateUtils.stringToDate(date, "yyyy-MM-dd");
            lgDO.set("claimdate", claimDate);//赔付日期
            lgDO.set("bizstatus", BizStatusEnum.CLAIMED.getValue());

            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");//额度
            // A letter without a limit skips the return. A letter with one returns its full amount
            // on the claim date, keyed by its own id.
            if (EmptyUtil.isNoEmpty(clDO)) {
                //额度释放
                CreditLimitServiceHelper.returnCreditLimit(lgDO,
                        lgDO,
                        false,
                        lgDO.getBigDecimal("amount"),
                        lgDO.getLong("id"),
                        true,//是否已占用
                        claimDate);
            }

            LetterOfGuaranteeHelper.updateSuretyStatus(lgDO, BizStatusEnum.CLAIMED.getValue());
        }
        //释放担保余额占用
        this.releaseGuaranteeUse(dataEntities);

        SaveServiceHelper.save(dataEntities);

    }

    private void releaseGuaranteeUse(DynamicObject[] letters) {
        // Each bean returns the letter's full amount against the letter itself as both business
        // and return bill, with the entity type name as bill type.
        List<GuaranteeUseReturnBean> returnGuList = new ArrayList<>(letters.length);
        for (DynamicObject letter : letters) {
            Long lgId = letter.getLong("id");
            String billtype = letter.getDataEntityType().getName();
            BigDecimal retAmt = letter.getBigDecimal("amount");
            GuaranteeUseReturnBean returnBean = new GuaranteeUseReturnBean();
            returnBean.setBizBillId(lgId);
            returnBean.setReturnBillId(lgId);
            returnBean.setReturnBillType(billtype);
            returnBean.setReturnAmount(retAmt);
            returnGuList.add(returnBean);
        }
        GuaranteeUseHelper.returnGuaranteeUse(returnGuList);
    }
}
