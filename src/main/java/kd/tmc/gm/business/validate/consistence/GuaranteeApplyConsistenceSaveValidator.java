/*
 * Validates guarantee applications by running the four shared per-bill checks and then one batch
 * check over all bills at once. For bills linked to a guarantee contract it loads the contract's
 * guaranteed-party entries in a single query and groups them by contract id. It then resolves each
 * application row's guaranteed party to an id by looking up its name. Any contract party whose id
 * is not among those resolved ids gets its own error message.
 */
package kd.tmc.gm.business.validate.consistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * 担保申请数据一致性校验
 */
public class GuaranteeApplyConsistenceSaveValidator extends ConsistenceSaveValidator {

	@Override
	public List<String> getSelector() {
		// Adds the contract link and the guaranteed-party id and text fields that the batch check
		// reads.
		List<String> list = super.getSelector();
		list.add("entry_guaranteedorg");
		list.add("entry_guaranteeorg");
		list.add("b_guaranteedorg");
		list.add("guacontract");
		list.add("b_guaranteedorgtext");
		list.add("amount");
		list.add("a_gamount");
		list.add("b_gamount");
		list.add("guarantee");
		list.add("a_guaranteetype");
		list.add("b_reguaranteetype");
		return list;
	}

	/**
	 * The shared checks run per bill first; the contract check runs once afterwards over the whole
	 * array, so the contract query is issued only once.
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// 1.校验“担保金额”、“被担保金额”不允许大于“担保合约金额”
		for (ExtendedDataEntity extdataEntity : dataEntity) {
			validateAmount(extdataEntity);
			//2.校验担保品种不为“额度担保”时，“被担保比例”总和必须等于100%
			validateGuaranteedGratio(extdataEntity);
			//3.校验担保品种不为“额度担保”时，“被担保金额”总和=“担保合约金额”
			validateGuaranteedBgamount(extdataEntity);
			//4.校验“担保人分录”与“被担保人分录”中各自只能选择一个“本组织”
			validateGuaranteeType(extdataEntity);
		}
		// 担保申请单关联担保合约后，合约中的被担保人不允许删除
		validateEntryGuaranteedOrg(dataEntity);
	}

	/**
	 * 校验关联担保合约中的被担保人不可从被担保人分录中删除
	 * @param dataEntities 担保申请单实体数据
	 */
	private void validateEntryGuaranteedOrg(ExtendedDataEntity[] dataEntities) {
		// Bills without a linked contract add no key here and are skipped again in the loop below.
		Object[] guaContractIds = Arrays.stream(dataEntities)
				.map(ExtendedDataEntity::getDataEntity)
				.map(v -> v.getDynamicObject("guacontract"))
				.filter(EmptyUtil::isNoEmpty)
				.map(DataEntityBase::getPkValue)
				.toArray();

		// Each result row is one contract paired with one of its guaranteed entries, so a contract
		// with three entries returns three rows sharing the same id.
		DynamicObjectCollection guaContracts = QueryServiceHelper.query("gm_guaranteecontract",
				"id,entry_guaranteedorg,entry_guaranteedorg.b_guaranteedorg as b_guaranteedorg,entry_guaranteedorg.b_guaranteedorgtext as b_guaranteedorgtext",
				new QFilter[]{ new QFilter("id", "in", guaContractIds)});

		// Groups those flat rows back into one collection per contract id, which the loop below
		// finds through the bill's linked contract key.
		Map<Object, DynamicObjectCollection> dataMap = guaContracts.stream().collect(Collectors.groupingBy(
				v -> v.get("id"),
				Collectors.collectingAndThen(Collectors.toList(), list -> {
					DynamicObjectCollection collection = new DynamicObjectCollection();
					list.forEach(collection::add);
					return collection;
				})
		));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject applyBill = dataEntity.getDataEntity();
			DynamicObject guaContract = applyBill.getDynamicObject("guacontract");
			if (EmptyUtil.isEmpty(guaContract)) {
				continue;
			}
			// Ids are found by name lookup rather than read from the row, so a name that resolves
			// to no enabled record counts as removed.
			List<Long> guaranteeOrgIds = getEntryGuaranteeOrgId(applyBill);
			DynamicObjectCollection guaContractGuaranteeOrg = dataMap.get(guaContract.getPkValue());
			// Rows lacking an id or a text are ignored, and a repeated id keeps the first text
			// seen.
			Map<Long, String> guaContractGuaranteeOrgMap = guaContractGuaranteeOrg.stream()
					.filter(entry -> EmptyUtil.isNoEmpty(entry.getLong("b_guaranteedorg")) && EmptyUtil.isNoEmpty(entry.getString("b_guaranteedorgtext")))
					.collect(Collectors.toMap(
							entry -> entry.getLong("b_guaranteedorg"),
							entry -> entry.getString("b_guaranteedorgtext"),
							(existing, replacement) -> existing
					));
			// 找出合约中存在、申请单中已删除的被担保人
			List<Long> deletedIds = guaContractGuaranteeOrgMap.keySet().stream()
					.filter(id -> !guaranteeOrgIds.contains(id))
					.collect(Collectors.toList());
			// For example, if the contract lists parties 1 and 2 and the application resolves only
			// to [1], party 2 is reported by its text.
			for (Long deletedId : deletedIds) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更担保时，被担保人“%s”已发生债务关联，不允许删除。", "GuaranteeApplySaveValidator_14", "tmc-gm-business"), guaContractGuaranteeOrgMap.get(deletedId)));
			}
		}
	}

	/**
	 * 按名称查询被担保人分录中各被担保人的Id
	 * @param applyBill 单据实体
	 * @return 被担保人Id集合
	 */
	private List<Long> getEntryGuaranteeOrgId(DynamicObject applyBill) {
		// The list stays empty when there are no rows, which makes every contract party count as
		// removed.
		DynamicObjectCollection gEntry = applyBill.getDynamicObjectCollection("entry_guaranteedorg");
		List<Long> guaranteeOrgIds = new ArrayList<>();
		if (EmptyUtil.isEmpty(gEntry)) {
			return guaranteeOrgIds;
		}
		for (DynamicObject row : gEntry) {
			// Rows whose type has no form mapping are skipped and contribute no id.
			String formId = GuaranteeTypeEnum.getFormId(row.getString("b_reguaranteetype"));
			if (EmptyUtil.isEmpty(formId)) {
				continue;
			}
			// Matches on the exact text and enabled status, so a renamed or disabled party
			// resolves to nothing.
			QFilter qFilter = new QFilter("name", "=", row.getString("b_guaranteedorgtext"));
			qFilter.and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
			// Runs one query per row; when several enabled records share a name, only the first
			// key returned is kept.
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[]{qFilter}, "", -1);
			if (EmptyUtil.isEmpty(idList)) {
				continue;
			}
			guaranteeOrgIds.add((Long) idList.get(0));
		}
		return guaranteeOrgIds;
	}

}
