/*
 * Validates guarantee quota bills on save with three checks per bill. The used quota may not
 * exceed the total quota. When the control-limit mode is the guaranteed-party value, each
 * guaranteed row's limit may not exceed the total quota. In that same mode, each row's used quota
 * may not exceed that row's own limit. Each check adds at most one message per bill and returns
 * early when its inputs are missing.
 */
package kd.tmc.gm.business.validate.consistence;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;

/**
 * 担保额度数据一致性校验
 */
public class GuaranteeQuotaConsistenceSaveValidator extends ConsistenceSaveValidator {
	
	@Override
	public List<String> getSelector() {
		// Adds the header and guaranteed-row quota fields these checks read on top of the shared
		// list.
		List<String> list=super.getSelector();
		list.add("totalamount");
		list.add("usedquota");
		list.add("q_limitamount");
		list.add("q_usedquota");
        list.add("ctrllimit");
        list.add("entry_guaranteedorg");

		return list;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		  // All three checks run for every bill; none stops the others, so one bill can receive up
		  // to three messages.
		  for(ExtendedDataEntity entity:dataEntity) {
		      // 校验“已用额度”不能大于“总额度”
		      validateUsedQuota(entity);
		      // 校验“被担保分录”中“限定额度”不允许大于“总额度”
		      validateEntryLimitAmount(entity);
		      // 校验“被担保分录”中“已用额度”不允许大于“限定额度”
		      validateEntryUsedQuota(entity);
		  }
	}

    /**
     * 校验“已用额度”不能大于“总额度”
     */
    private void validateUsedQuota(ExtendedDataEntity dataEntity) {
        DynamicObject guaranteeQuota = dataEntity.getDataEntity();
        BigDecimal totalAmount = guaranteeQuota.getBigDecimal("totalamount");
        if (EmptyUtil.isEmpty(totalAmount)) {
            return;
        }
        BigDecimal usedQuota = guaranteeQuota.getBigDecimal("usedquota");
        // Either amount missing skips the check rather than treating it as zero.
        if (EmptyUtil.isEmpty(usedQuota)) {
            return;
        }
        // A total of 100 with 120 used is rejected; equal values pass.
        if( totalAmount.compareTo(usedQuota) < 0 ){
            addErrorMessage(dataEntity, ResManager.loadKDString("“总额度”不能小于“已用额度”。", "GuaranteeQuotaSaveValidator_0", "tmc-gm-business"));
        }
    }

    /**
     * 控制限额为被担保人时，校验“被担保分录”中“限定额度”不允许大于“总额度”
     */
    private void validateEntryLimitAmount(ExtendedDataEntity dataEntity) {
        DynamicObject guaranteeQuota = dataEntity.getDataEntity();
        String ctrlLimit = guaranteeQuota.getString("ctrllimit");
        // The row limits matter only in the guaranteed-party control mode; under any other mode no
        // entry check is done.
        if( !CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit) ){
            return;
        }
        DynamicObjectCollection guaranteedOrg = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
        if( EmptyUtil.isEmpty(guaranteedOrg) ){
            return;
        }
        BigDecimal totalAmount = guaranteeQuota.getBigDecimal("totalamount");
        if( EmptyUtil.isEmpty(totalAmount) ){
            return;
        }
        // Compares each row's limit with the header total; with a total of 1000, rows limited to
        // 800 and 1200 leave one row and produce one message.
        List<DynamicObject> guaranteedOrgList = guaranteedOrg.stream()
            .filter(o -> o.getBigDecimal("q_limitamount").compareTo(totalAmount) > 0)
            .collect(Collectors.toList());
        if( guaranteedOrgList.size() > 0 ){
            addErrorMessage(dataEntity, ResManager.loadKDString("“限定额度”应小于或等于“总额度”，请重新确认。", "GuaranteeQuotaSaveValidator_1", "tmc-gm-business"));
        }
    }

    /**
     * 控制限额为被担保人时，校验“被担保分录”中“已用额度”不允许大于“限定额度”
     */
    private void validateEntryUsedQuota(ExtendedDataEntity dataEntity) {
        DynamicObject guaranteeQuota = dataEntity.getDataEntity();
        String ctrlLimit = guaranteeQuota.getString("ctrllimit");
        if( !CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit) ){
            return;
        }
        DynamicObjectCollection guaranteedOrg = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
        if( EmptyUtil.isEmpty(guaranteedOrg) ){
            return;
        }
        // Each row is compared with its own limit, not with the header total: a row with 50 used
        // and a limit of 40 is rejected even if the total is far larger.
        List<DynamicObject> guaranteedOrgList = guaranteedOrg.stream()
            .filter(o -> o.getBigDecimal("q_usedquota").compareTo(o.getBigDecimal("q_limitamount")) > 0)
            .collect(Collectors.toList());
        if( guaranteedOrgList.size() > 0 ){
            addErrorMessage(dataEntity, ResManager.loadKDString("被担保人分录“已用额度”应小于或等于“限定额度”，请重新确认。", "GuaranteeQuotaSaveValidator_2", "tmc-gm-business"));
        }
    }
}
