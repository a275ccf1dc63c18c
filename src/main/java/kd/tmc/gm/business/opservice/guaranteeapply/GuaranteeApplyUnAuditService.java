/*
 * Reverses an audited guarantee apply. Quota is first restored for every apply. Add applies
 * without a contract stop there. For the others, registration contracts created from the apply are
 * deleted, but only those still in SAVE status. For change applies, the prior contract state is
 * taken from the change history and the change-apply quota is restored from the current and prior
 * states. The prior values are copied back onto the contract, which is marked CHANGING. The
 * collected contracts then get their duty amounts recalculated and are saved.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * @Description 担保协议反审核时
 */
public class GuaranteeApplyUnAuditService extends AbstractTmcBizOppService {

	/**
	 * The apply fields and entry columns added here are loaded before process runs.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applytype");//业务类型
		selector.add("ishascontract");
		selector.add("currency");//币种
		selector.add("guacontract");//申请担保编号
		//被担保方信息
		selector.add("ensureentity");
		selector.add("ensureentity.e_type");
		selector.add("ensureentity.e_ensuretext");
		selector.add("ensureentity.e_ensure");
		selector.add("ensureentity.e_amount");
		selector.add("ensureentity.e_ensurerate");
		selector.add("ensureentity.e_remarks");
		//担保方信息
		selector.add("ensureamtentity");
		selector.add("ensureamtentity.a_type");
		selector.add("ensureamtentity.a_ensuretext");
		selector.add("ensureamtentity.a_ensure");
		selector.add("ensureamtentity.a_ensurerate");
		selector.add("ensureamtentity.a_amount");
		selector.add("ensureamtentity.a_remarks");
		//质押信息
		selector.add("morentity");
		selector.add("morentity.m_pleg");
		selector.add("morentity.m_pledgevalue");
		selector.add("morentity.m_totalpledgevalue");
		selector.add("morentity.m_amount");
		selector.add("morentity.m_remarks");
		//抵押信息
		selector.add("pletgageentity");
		selector.add("pletgageentity.p_pleg");
		selector.add("pletgageentity.p_pledgevalue");
		selector.add("pletgageentity.p_totalpledgevalue");
		selector.add("pletgageentity.p_amount");
		selector.add("pletgageentity.p_remarks");
		
		selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteequota");
        selector.add("entry_guaranteeorg.a_gamount");
        
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteequota");
        selector.add("entry_guaranteedorg.b_gamount");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");
        
		return selector;
	}

	/**
	 * 1.担保额度恢复， 2.获取对应的登记单，删除
	 * 3.获取对应的变更历史，还原对应的担保协议
	 *
	 * @param dataEntities
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Collects the contracts reverted by change applies, across the whole batch.
		List<DynamicObject> guaranteeContractList = new ArrayList<>(10);
		for (DynamicObject applyBill : dataEntities) {
			// Quota is restored before the add-apply check, so even an apply that is skipped just
			// below has its quota returned.
			String applyType = applyBill.getString("applytype");
			//额度恢复
			GuaranteeQuotaHelper.cancelWriteBackQuota(applyBill, GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
		    // 提交流程中不生成，则不会有登记单
            if(GuaContractApplTypeEnum.isAddApply(applyType) && !applyBill.getBoolean("ishascontract")){
                // An add apply with ishascontract false never produced a registration contract, so
                // there is nothing more to undo.
                continue;
            }
            
            // 删除登记单
            DynamicObjectCollection contracts = QueryServiceHelper.query(
                    "gm_guaranteecontract",
                    "id,billno,billstatus",
                    new QFilter[]{new QFilter("applybill", "=", applyBill.getPkValue())});
            // Finds every contract whose applybill is this apply, but deletes only those in SAVE
            // status; contracts in any other status stay.
            if (EmptyUtil.isNoEmpty(contracts)) {
                Object[] contractIds = contracts.stream().filter(
                        o -> BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus")))
                        .map(o -> o.get("id"))
                        .toArray();
                TmcOperateServiceHelper.execOperate("delete", "gm_guaranteecontract",
                        contractIds, OperateOption.create());
            }
            // 处理变更登记单及申请单
            if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
                DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
                Long guaContractId = (Long) guaContract.getPkValue();
                DynamicObject guaranteeContract = TmcDataServiceHelper.loadSingle(
                		guaContractId, "gm_guaranteecontract");
                GuaranteeContractHelper.pledgebillWriteBack(guaranteeContract, true);
                //变更历史信息
                DynamicObject oldGuaranteeContract = BillChangeHistoryHelper.genDelChangeHistory(guaContractId, "gm_guaranteecontract");
                // Must run before copyValue overwrites the current contract, because it needs both
                // the changed state and the earlier state.
                GuaranteeQuotaHelper.cancelWriteBackChangeApplyQuota(guaranteeContract, oldGuaranteeContract);
                GuaranteeHelper.copyValue(oldGuaranteeContract, guaranteeContract,
                		GuaranteeContractHelper.CHANGEFIELDS, GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                // The restored contract goes back to CHANGING, not to the DOING or REGISTED status
                // that audit sets.
                guaranteeContract.set("bizstatus", GuaConBizStatusEnum.CHANGING.getValue());
                GuaranteeContractHelper.pledgebillWriteBack(guaranteeContract, false);
                guaranteeContractList.add(guaranteeContract);
            }
            // Saves directly through SaveServiceHelper rather than through the "save" operation
            // that the audit service uses.
            if (guaranteeContractList.size() > 0) {
                GuaranteeUseHelper.updateDutyAmtAndA_GDutyAmt(guaranteeContractList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(guaranteeContractList.toArray(new DynamicObject[0]));
            }
			
		}

	}

}
