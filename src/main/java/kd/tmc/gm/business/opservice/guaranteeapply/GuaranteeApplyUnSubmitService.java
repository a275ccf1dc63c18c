/*
 * On unsubmit of a guarantee apply, restores quota. A change apply rebuilds in memory the contract
 * it would have produced and compares it with the stored contract; every other apply type uses the
 * plain quota restore.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * @Description 担保申请-撤销时服务
 */
public class GuaranteeApplyUnSubmitService extends AbstractTmcBizOppService {

	/**
	 * Loads the apply's contract entry columns and quota entries along with the parent's fields
	 * before process runs.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sl = super.getSelector();
		sl.add("applytype");// 业务类型
		sl.add("currency");// 币种
		sl.add("guacontract");// 申请担保编号
		// 担保合同信息
		sl.add("entry");
		sl.add("entry.gmbilltype");
		sl.add("entry.gmbillno");
		sl.add("entry.gmbillid");
		sl.add("entry.gmbegindate");
		sl.add("entry.gmenddate");
		sl.add("entry.gmcurrency");
		sl.add("entry.gmamount");
		sl.add("entry.gmadvancequota");
		sl.add("entry.gmactualquota");
		sl.add("entry.gmdutyamount");
		
		sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteeorg.a_gamount");
        
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("entry_guaranteedorg.b_guaranteedorg");

		return sl;
	}

	/**
	 * 恢复担保额度
	 * 针对变更申请，按变更后与当前的担保协议恢复额度
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject apply : dataEntities) {
			String applyType = apply.getString("applytype");
			if(GuaContractApplTypeEnum.isChangeApply(applyType)) {
				DynamicObject guaContract = apply.getDynamicObject("guacontract");
				Long guaContractId = (Long) guaContract.getPkValue();
				DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(
						guaContractId, "gm_guaranteecontract");
				guaranteeContract.set("bizstatus", GuaConBizStatusEnum.CHANGING.getValue());
				// Builds a new contract object with the stored contract's id, filled only from the
				// apply's change fields, so it stands for the contract as this change would leave
				// it.
				DynamicObject newGuaContractDy = TmcDataServiceHelper.newDynamicObject("gm_guaranteecontract", guaContractId);
                GuaranteeHelper.copyValue(apply, newGuaContractDy,
                        GuaranteeContractHelper.CHANGEFIELDS, 
                        GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                // As in unaudit, the first argument is the changed state and the second is the
                // state to return to.
                GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(newGuaContractDy, guaranteeContract);
			}else {
				// Add and other non-change applies restore quota straight from the apply bill.
				GuaranteeQuotaHelper.cancelWriteBackQuota(apply, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
			}
		}
	}
}
