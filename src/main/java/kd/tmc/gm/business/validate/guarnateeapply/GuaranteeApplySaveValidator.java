/*
 * Checks guarantee apply bills on save, adding one error message per problem instead of stopping
 * at the first. Every bill must have guarantor rows whose base data resolves, and no
 * guaranteed-party row may name the creditor. New applications also need an end date after the
 * begin date. Change applications with a linked contract must not share that contract with another
 * application in status A or B, and also need the end date after the begin date. getSelector lists
 * fields read by these checks.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeHelper;

/**
 * @Description 担保申请单保存校验
 */
public class GuaranteeApplySaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// Each bill is checked on its own, and errors attach only to that bill.
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject applyBill = extendedDataEntity.getDataEntity();
			Date beginDate = applyBill.getDate("begindate");// 预计担保开始日期
			Date endDate = applyBill.getDate("enddate");// 预计担保结束日期
			String applyType = applyBill.getString("applytype");

			// 1.校验担保人分录
			this.validateGuaranteeOrgEntry(extendedDataEntity);

			// 被担保人不能与债权人相同
			DynamicObjectCollection guaranteedOrgCollection = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
			Long creditorId = applyBill.getLong("creditor");
			
			for (int i = 0; i < guaranteedOrgCollection.size(); i++) {
				// Compares each row's guaranteed-party id with the creditor id and is skipped when
				// creditorId is empty; the reported row is one-based, so i = 0 is row 1.
				if (EmptyUtil.isNoEmpty(creditorId) && guaranteedOrgCollection.get(i).getLong("b_guaranteedorg") == creditorId) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。", "GuaranteeApplySaveValidator_2",
							"tmc-gm-business", new Object[] { i + 1 }));
				}
			}
			if (GuaContractApplTypeEnum.isAddApply(applyType)) {
				// Uses after, so equal dates also fail: a begin and end on the same day gives an
				// error. If either date is null the check is skipped.
				if (beginDate != null && endDate != null && !endDate.after(beginDate)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计担保结束日期必须大于预计担保开始日期。", "GuaranteeApplySaveValidator_1","tmc-gm-business", new Object[0]));
				}
			} else if (GuaContractApplTypeEnum.isChangeApply(applyType)) {
				// 变更申请
				// 1.同一担保合同已有其他处理中的申请单
				DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
				// Without a linked contract, a change application gets neither the
				// duplicate-application check nor the date check.
				if (!EmptyUtil.isEmpty(guaContract)) {
					// Finds another apply bill on the same contract in status A or B, excluding
					// this bill by bill number so that re-saving an existing bill does not match
					// itself.
					QFilter[] qFilter = new QFilter[] {
							new QFilter("guacontract.id", "=", guaContract.getPkValue()),
							new QFilter("billstatus", "in", new String[] { "A", "B" }),
							new QFilter("billno", "!=", applyBill.getString("billno"))
					};

					if (TmcDataServiceHelper.exists("gm_guaranteeapply", qFilter)) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("变更中，请不要重复操作。", "GuaranteeApplySaveValidator_6",
								"tmc-gm-business", new Object[0]));
					}
					
					if (beginDate != null && endDate != null && !endDate.after(beginDate)) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。", "GuaranteeApplySaveValidator_5",
								"tmc-gm-business", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 校验担保人
	 */
	private void validateGuaranteeOrgEntry(ExtendedDataEntity extendedDataEntity) {
		DynamicObject applyBill = extendedDataEntity.getDataEntity();
		DynamicObjectCollection guaranteeOrgCollection = applyBill.getDynamicObjectCollection("entry_guaranteeorg");
		// An empty guarantor entry gets one error and skips the per-row base-data check.
		if (EmptyUtil.isEmpty(guaranteeOrgCollection)) {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“担保人分录”信息。", "GuaranteeContractSaveValidator_3", "tmc-gm-business", new Object[0]));
			return;
		} else {
			for (int i = 0; i < guaranteeOrgCollection.size(); i++) {
				// The row's type, text and base-data fields go to
				// GuaranteeHelper.checkBaseIdFromName; a false result adds an error naming the
				// one-based row.
				boolean checkBaseIdFromName = GuaranteeHelper.checkBaseIdFromName(guaranteeOrgCollection.get(i), "a_guaranteetype", "a_guaranteeorgtext", "a_guaranteeorg");
				if (!checkBaseIdFromName) {
					this.addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("担保人分录第%s行对应的基础资料不存在，请检查。", "GuaranteeContractSaveValidator_0", "tmc-gm-business", new Object[] { i + 1 }));
				}
			}
		}
	}

	@Override
	public List<String> getSelector() {
		// Fields requested for the bills being validated; the capacity of 10 is only an initial
		// size.
		List<String> sl = new ArrayList<>(10);
		sl.add("begindate");
		sl.add("enddate");
		sl.add("entry_guaranteedorg");
		sl.add("b_guaranteedorg");
		sl.add("creditor");
		sl.add("applytype");
		sl.add("amount");
		return sl;
	}

}
