/*
 * Validates guarantee quota records on save or submit. getSelector adds the control dimension and
 * the guaranteed-org entry to the fields loaded for validation, and validate reads both. When the
 * control dimension is the guaranteed-org value, the record needs at least one entry row, and
 * every row needs guaranteed-org text. Each failure is attached to its own record as an error
 * message.
 */
package kd.tmc.gm.business.validate.quota;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;

public class GuaranteeQuotaSaveOrSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list so that validate can read these fields from the loaded
        // entity.
        List<String> selectors = super.getSelector();
        selectors.add("ctrllimit"); //控制维度
        selectors.add("entry_guaranteedorg"); //被担保人分录
        return selectors;
    }

    /**
     * Checks each record on its own, so one failing record does not stop the others from being
     * checked.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            String ctrlLimit = info.getString("ctrllimit");
            DynamicObjectCollection guaranteedOrgCol = info.getDynamicObjectCollection("entry_guaranteedorg");
            //控制维度为被担保人时，被担保人分录中的被担保人不能为空
            if (CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit)) {
                if(EmptyUtil.isEmpty(guaranteedOrgCol)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录不能为空。", "GuaranteeQuotaSaveOrSubmitValidator_0", "tmc-gm-business", new Object[0]));
                    // With no rows there is nothing to check per row, so the loop moves on to the
                    // next record.
                    continue;
                }else{
                    // Counts the rows whose text is blank. For example, three rows with one blank
                    // give 1, and only one message is added however many rows are blank.
                    long orgEmptys = guaranteedOrgCol.stream().filter(item -> EmptyUtil.isEmpty(item.getString("q_guaranteedorgtext"))).count();
                    if(EmptyUtil.isNoEmpty(orgEmptys)){
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录的被担保人不能为空。", "GuaranteeQuotaSaveOrSubmitValidator_1", "tmc-gm-business", new Object[0]));
                    }

                }
            }
        }
    }

}
