/*
 * Runs save-time consistency checks shared by guarantee bills: the letter start date against its
 * expiry date, each guarantor and guaranteed amount against the contract amount, the guaranteed
 * ratio and amount totals when the variety is not a credit guarantee, and at most one "bos_org"
 * row per entry collection. getSelector extends the parent's field list so these fields are loaded
 * with each bill. The validate here does nothing, so subclasses override it and choose which
 * protected checks to run for each entity. Every check records problems through addErrorMessage
 * and carries on, so one bill can collect several messages.
 */
package kd.tmc.gm.business.validate.consistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保数据一致性校验
 */
public class ConsistenceSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Appends to the list the parent returns, so each field the protected checks read is
		// loaded with the bill; subclasses append further names to this same list.
		List<String> list=super.getSelector();
		list.add("startdate");
		list.add("expiredate");
		list.add("amount");
        list.add("entry_guaranteeorg");
        list.add("entry_guaranteedorg");
        list.add("a_gamount");
        list.add("b_gamount");
        list.add("guarantee");
        list.add("a_guaranteequota");
        list.add("availablequota");
        list.add("b_guaranteequota");
        list.add("a_guaranteetype");
        list.add("b_reguaranteetype");
		return list;
	}
	
	/**
	 * Runs no check at all; only the overriding subclasses decide which of the checks below apply
	 * to a bill.
	 */
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
	}
	
	/**
	 * @description 校验“开函开始日”不允许晚于“开函到期日”
	 * @param entity
	 */
	protected void validateStartDate(ExtendedDataEntity entity) {
		DynamicObject letterOfGuarantee = entity.getDataEntity();
		//1.校验“开函开始日”不允许晚于“开函到期日”
		Date startdate = letterOfGuarantee.getDate("startdate");
		Date enddate = letterOfGuarantee.getDate("expiredate");
		// A missing date on either side skips the check, and the comparison is strict, so equal
		// dates pass; a start on the 10th with expiry on the 9th is rejected.
		if (startdate != null && enddate != null && startdate.after(enddate)) {
			addErrorMessage(entity, ResManager.loadKDString("“开函到期日”应晚于或等于“开函开始日”。", "LetterOfGuaApplySaveValidator_3", "tmc-gm-business"));
		}
	}

	/**
	 * 校验“担保金额”、“被担保金额”不允许大于“担保合约金额”
	 */
	protected void validateAmount(ExtendedDataEntity dataEntity) {
		DynamicObject applyBill = dataEntity.getDataEntity();
		BigDecimal amount = applyBill.getBigDecimal("amount");
		// With no contract amount there is nothing to compare against, so both entry checks are
		// skipped.
		if (EmptyUtil.isEmpty(amount)) {
			return;
		}
		DynamicObjectCollection entryGuaranteeOrg = applyBill.getDynamicObjectCollection("entry_guaranteeorg");
		// Keeps only guarantor rows above the contract amount; with amount 100 and rows of 80 and
		// 120, one row remains.
		List<DynamicObject> guaranteeOrg = entryGuaranteeOrg.stream()
			.filter(o -> o.getBigDecimal("a_gamount").compareTo(amount) > 0)
			.collect(Collectors.toList());
		// At most one message for the guarantor entry, however many rows exceed the amount.
		if( EmptyUtil.isNoEmpty(guaranteeOrg) ){
			addErrorMessage(dataEntity, ResManager.loadKDString("“担保金额”不允许大于“担保合约金额”。", "GuaranteeApplySaveValidator_7", "tmc-gm-business"));
		}
		DynamicObjectCollection entryGuaranteedOrg = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
		List<DynamicObject> guaranteedOrg = entryGuaranteedOrg.stream()
			.filter(o -> o.getBigDecimal("b_gamount").compareTo(amount) > 0)
			.collect(Collectors.toList());
		if( EmptyUtil.isNoEmpty(guaranteedOrg) ){
			addErrorMessage(dataEntity, ResManager.loadKDString("“被担保金额”不允许大于“担保合约金额”。", "GuaranteeApplySaveValidator_8", "tmc-gm-business"));
		}
	}

	/**
	 * 校验担保品种不为“额度担保”时，“被担保比例”总和必须等于100%
	 */
	protected void validateGuaranteedGratio(ExtendedDataEntity dataEntity) {
		DynamicObject applyBill = dataEntity.getDataEntity();
		DynamicObject guarantee = applyBill.getDynamicObject("guarantee");
		// Without a guarantee variety it cannot tell whether the bill is a credit guarantee, so
		// the ratio rule is not applied.
		if (EmptyUtil.isEmpty(guarantee)) {
			return;
		}
		boolean creditGuarantee = guarantee.getBoolean("creditguarantee");
		DynamicObjectCollection entryGuaranteedOrg = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
		if (!creditGuarantee) {
			// Empty ratios are dropped before summing; compareTo ignores scale, so rows of 60.00
			// and 40 total 100.00 and pass against 100.
			BigDecimal totalRatio = entryGuaranteedOrg.stream()
				.map(entry -> entry.getBigDecimal("b_gratio"))
				.filter(EmptyUtil::isNoEmpty)
				.reduce(BigDecimal.ZERO , BigDecimal::add);
			if( totalRatio.compareTo(new BigDecimal(100)) != 0 ){
				addErrorMessage(dataEntity, ResManager.loadKDString("“担保品种”不为“额度担保”，“被担保比例”总和必须等于100%。", "GuaranteeApplySaveValidator_9", "tmc-gm-business"));
			}
		}
	}

	/**
	 * 校验担保品种不为“额度担保”时，“被担保金额”总和=“担保合约金额”
	 */
	protected void validateGuaranteedBgamount(ExtendedDataEntity dataEntity) {
		DynamicObject applyBill = dataEntity.getDataEntity();
		BigDecimal amount = applyBill.getBigDecimal("amount");
		DynamicObject guarantee = applyBill.getDynamicObject("guarantee");
		// Same early exit as the ratio check: no variety means no total rule.
		if (EmptyUtil.isEmpty(guarantee)) {
			return;
		}
		boolean creditGuarantee = guarantee.getBoolean("creditguarantee");
		DynamicObjectCollection entryGuaranteedOrg = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
		if (!creditGuarantee) {
			BigDecimal totalBgamount = entryGuaranteedOrg.stream()
				.map(entry -> entry.getBigDecimal("b_gamount"))
				.filter(EmptyUtil::isNoEmpty)
				.reduce(BigDecimal.ZERO , BigDecimal::add);
			// compareTo ignores scale, so with an amount of 500 rows of 200.00 and 300 pass, while
			// rows of 200 and 250 give a total of 450 and are rejected.
			if( totalBgamount.compareTo(amount) != 0 ){
				addErrorMessage(dataEntity, ResManager.loadKDString("“担保品种”不为“额度担保”，“被担保金额”总和必须等于“担保合约金额”。", "GuaranteeApplySaveValidator_10", "tmc-gm-business"));
			}
		}
	}

	/**
	 * 校验“担保人分录”与“被担保人分录”中各自只能选择一个“本组织”
	 */
	protected void validateGuaranteeType(ExtendedDataEntity dataEntity) {
		DynamicObject applyBill = dataEntity.getDataEntity();
		DynamicObjectCollection entryGuaranteeOrg = applyBill.getDynamicObjectCollection("entry_guaranteeorg");
		DynamicObjectCollection entryGuaranteedOrg = applyBill.getDynamicObjectCollection("entry_guaranteedorg");

		// A null type never equals "bos_org", so such rows are not counted; no "bos_org" row at
		// all is allowed, and only a second one is an error.
		List<DynamicObject> entryGuaranteeType = entryGuaranteeOrg.stream()
			.filter(entry -> "bos_org".equals(entry.getString("a_guaranteetype")))
			.collect(Collectors.toList());
		List<DynamicObject> entryGuaranteedType = entryGuaranteedOrg.stream()
			.filter(entry -> "bos_org".equals(entry.getString("b_reguaranteetype")))
			.collect(Collectors.toList());
		if( entryGuaranteeType.size() > 1 ){
			addErrorMessage(dataEntity, ResManager.loadKDString("“担保人分录”信息只能选择一个“本组织”。", "GuaranteeApplySaveValidator_12", "tmc-gm-business"));
		}
		if( entryGuaranteedType.size() > 1 ){
			addErrorMessage(dataEntity, ResManager.loadKDString("“被担保人分录”信息只能选择一个“本组织”。", "GuaranteeApplySaveValidator_13", "tmc-gm-business"));
		}
	}
}
