/*
 * On audit of guarantee apply bills, only change applies act: each one updates the guarantee
 * contract it references. For each such apply, the full contract is loaded and its current state
 * is written to the change history. The apply's change fields and entries are then copied onto it.
 * After the loop, each contract gets a business status based on whether GuaranteeHelper reports it
 * as in use. Duty amounts are then recalculated and all contracts are saved in one "save"
 * operation. pledgebillWriteBack is called with true before a contract is altered and with false
 * after its new status is set.
 */
package kd.tmc.gm.business.opservice.guaranteeapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * @Description 担保协议审核时
 */
public class GuaranteeApplyAuditService extends AbstractTmcBizOppService {

	/**
	 * Extends the parent's field list so these apply fields and entry columns are loaded before
	 * process runs; a field that process reads and that neither list loads would be missing from
	 * the apply object.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applytype");//业务类型
		selector.add("guacontract");//申请担保编号
		//担保协议信息
		selector.add("amount");//担保金额
		selector.add("begindate");//担保期限开始
		selector.add("enddate");//担保期限结束
		selector.add("isneedreg");//是否需要登记
		selector.add("countorguaway");//担保方向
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
		//被担保方信息--新
		selector.add("censureentity");
		selector.add("censureentity.ce_type");
		selector.add("censureentity.ce_ensuretext");
		selector.add("censureentity.ce_ensure");
		selector.add("censureentity.ce_amount");
		selector.add("censureentity.ce_ensurerate");
		selector.add("censureentity.ce_remarks");
		//质押信息--新
		selector.add("cmorentity");
		selector.add("cmorentity.cm_pleg");
		selector.add("cmorentity.cm_pledgevalue");
		selector.add("cmorentity.cm_totalpledgevalue");
		selector.add("cmorentity.cm_amount");
		selector.add("cmorentity.cm_remarks");
		//抵押信息--新
		selector.add("cpletgageentity");
		selector.add("cpletgageentity.cp_pleg");
		selector.add("cpletgageentity.cp_pledgevalue");
		selector.add("cpletgageentity.cp_totalpledgevalue");
		selector.add("cpletgageentity.cp_amount");
		selector.add("cpletgageentity.cp_remarks");
		
		selector.add("entry_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteetype");
        selector.add("entry_guaranteeorg.a_guaranteeorg");
        selector.add("entry_guaranteeorg.a_guaranteeorgtext");
        selector.add("entry_guaranteeorg.a_gamount");
        selector.add("entry_guaranteeorg.a_gratio");
        selector.add("entry_guaranteeorg.a_gdutyamount");
        selector.add("entry_guaranteeorg.a_guaranteequota");
        
        selector.add("entry_guaranteedorg");
        selector.add("entry_guaranteedorg.b_reguaranteetype");
        selector.add("entry_guaranteedorg.b_guaranteedorg");
        selector.add("entry_guaranteedorg.b_guaranteedorgtext");
        selector.add("entry_guaranteedorg.b_gamount");
        selector.add("entry_guaranteedorg.b_gratio");
        selector.add("entry_guaranteedorg.b_guaranteequota");
        
		return selector;
	}
	
	

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> guaranteeContractList = new ArrayList<>(dataEntities.length);
		for (DynamicObject apply : dataEntities) {
			// Only change applies touch a contract; an apply of any other type is left as it is
			// and adds nothing to the list.
			if (GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype"))) {
				boolean isNeedReg = apply.getBoolean("isneedreg");
				// When no registration is needed, the direction and the three new-style entries
				// are emptied on the apply itself before the copy below reads from it.
				if(!isNeedReg) {
					apply.set("countorguaway",null);
	                apply.getDynamicObjectCollection("censureentity").clear();
	                apply.getDynamicObjectCollection("cmorentity").clear();
	                apply.getDynamicObjectCollection("cpletgageentity").clear();
				}
				DynamicObject guaContract = apply.getDynamicObject("guacontract");
				// The cast expects a Long key, and a change apply without guacontract would throw
				// a NullPointerException on getPkValue.
				Long guaranteeContractId = (Long) guaContract.getPkValue();
				// The reference from the apply is used only for its id; the full contract is
				// loaded so it can be changed and saved.
				DynamicObject guaContractDo = TmcDataServiceHelper.loadSingle(
						guaranteeContractId, "gm_guaranteecontract");
				GuaranteeContractHelper.pledgebillWriteBack(guaContractDo, true);
				// Runs before copyValue, so the history holds the contract as it was before this
				// change; the unaudit service reads a prior state back through
				// genDelChangeHistory.
				saveHistory(guaContractDo, apply);
                GuaranteeHelper.copyValue(apply, guaContractDo, GuaranteeContractHelper.CHANGEFIELDS, 
                        GuaranteeContractHelper.CONTRACT_ENTRY_NAMES);
                guaranteeContractList.add(guaContractDo);
			}
		}
		// When no change apply was in the batch, nothing is recalculated or saved.
		if (guaranteeContractList.size() > 0) {
			List<Long> contractIds = guaranteeContractList.stream()
					.map(o -> o.getLong("id"))
					.collect(Collectors.toList());
			// Contracts whose ids come back here stay DOING, and all others become REGISTED; for
			// contracts 1 and 2 with a returned set of {2}, contract 1 becomes REGISTED and 2
			// becomes DOING.
			Set<Long> contractUseIds = GuaranteeHelper.getContractUseIds(contractIds);
			for (DynamicObject guarantee : guaranteeContractList) {
				String bizStatus = GuaConBizStatusEnum.DOING.getValue();
				if (!contractUseIds.contains(guarantee.getLong("id"))) {
					bizStatus = GuaConBizStatusEnum.REGISTED.getValue();
				}
				guarantee.set("bizstatus", bizStatus);
				GuaranteeContractHelper.pledgebillWriteBack(guarantee, false);
			}
			// Recalculated after the status is set and before the save, so the saved contracts
			// carry the new amounts.
			GuaranteeUseHelper.updateDutyAmtAndA_GDutyAmt(guaranteeContractList.toArray(new DynamicObject[0]));
			// One batch save through the platform operation, rather than a separate save for each
			// contract.
			TmcOperateServiceHelper.execOperate("save", "gm_guaranteecontract", guaranteeContractList.toArray(new DynamicObject[0]),
							OperateOption.create());

		}
	}

	/**
	 * Records the apply's key, entity name and bill number with the code "GC" and an empty fourth
	 * argument, attached to the given contract.
	 */
	private void saveHistory(DynamicObject guaContract, DynamicObject apply) {
		BillChangeHistoryHelper.addChangeHistory((Long)apply.getPkValue(), apply.getDataEntityType().getName(),
						apply.getString("billno"), "", "GC", guaContract);
	}
}
