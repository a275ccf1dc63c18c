/*
 * Cancels guarantee letters on the date passed in the operation variable date. If a letter has a
 * credit limit, the limit is returned for the letter's full amount, and canceldate is set. The
 * shared helper then updates the cancel-related fields and the letters are saved. Only after the
 * save is the guarantee-balance occupation released, in one batch call.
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
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

public class LetterOfGuaranteeCancelService extends AbstractTmcBizOppService {
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("modifier");
        sl.add("modifytime");
        sl.add("cancelledby");
        sl.add("cancelledtime");
        sl.add("bizstatus");
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("amount");
        sl.add("canceldate");
        return sl;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Expected as yyyy-MM-dd text; it is parsed inside the loop, so every letter in the batch
        // gets the same cancel date.
        String date = (String) this.operationVariable.get("date");

        for (DynamicObject lgDO : dataEntities) {
            Date canceldate = DateUtils.stringToDate(date, "yyyy-MM-dd");
            DynamicObject clDO = lgDO.getDynamicObject("creditlimit");
            if (EmptyUtil.isNoEmpty(clDO)) {
                // Returns the whole amount, with the letter as both source and target and its own
                // id as the return bill id, on the parsed cancel date; the true flag is passed
                // where the claim service notes the limit as already occupied.
                CreditLimitServiceHelper.returnCreditLimit(lgDO, lgDO, false, lgDO.getBigDecimal("amount"), lgDO.getLong("id"), true, canceldate);
            }

            lgDO.set("canceldate", canceldate);
        }

        LetterOfGuaranteeHelper.updateCancelRelFields(dataEntities, "cancel");
        SaveServiceHelper.save(dataEntities);
        this.releaseGuaranteeUse(dataEntities);
    }

    private void releaseGuaranteeUse(DynamicObject[] letters) {
        // Builds one return bean per letter. Each bean uses the letter id for both the business
        // and the return bill, the entity type name as bill type and the full amount. All beans
        // are then sent in one call.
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
