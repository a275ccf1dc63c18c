/*
 * Reverses the submit of guarantee letters: it cancels their guarantee-balance occupation and then
 * has the helper turn their credit limit back into a pre-use hold, the same two steps the unaudit
 * service ends with.
 */
package kd.tmc.gm.business.opservice.letterofguarantee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

/**
 * description: 反提交操作
 */
public class LetterOfGuaranteeUnsubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("bizdate");
        return sl;
    }

    /**
     * No status is set and nothing is saved directly in this method.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // 释放担保余额占用
        GuaranteeUseHelper.cancelGuaranteeUse(dataEntities);

        // 额度还原为预占额度
        LetterOfGuaranteeHelper.change2PreUseCreditLimt(dataEntities);
    }
}
