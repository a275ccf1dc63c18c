/*
 * Checks guarantee apply bills being deleted. For change applications it loads the linked
 * guarantee contracts and collects the quota ids referenced by their guarantor and
 * guaranteed-party rows. It then queries those quotas' available amounts and adds an error for
 * each row whose quota is below zero. Bills that are not change applications, or whose contract is
 * not found, pass without checks. validate sends all entities through
 * validateChangeApplyGuaOrgQuota, which returns early when no change application is present and
 * otherwise hands off to validateGuaranteeContractChangeApply. Contracts and quotas are fetched in
 * one batched query each for the whole set of bills, not per bill.
 */
package kd.tmc.gm.business.validate.guarnateeapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;

/**
 * 担保申请删除校验器
 */
public class GuaranteeApplyDeleteValidator extends AbstractTmcBizOppValidator {

	/**
	 * Adds guacontract.id to the inherited field list so that dataEntity.getLong("guacontract.id")
	 * in the checks below has the contract id loaded.
	 */
	@Override
	public List<String> getSelector() {
		List<String> props = super.getSelector();
		props.add(String.join(".", "guacontract", "id"));
		props.add("applytype");
		return props;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Wraps the array in a list so the helpers can filter it and build a list of passing
		// bills.
		this.validateChangeApplyGuaOrgQuota(Arrays.stream(extendedDataEntities).collect(Collectors.toList()));
	}

	/**
	 * 变更申请删除时校验担保合同关联的担保额度可用额度是否为负数，返回校验通过的单据
	 */
	private List<ExtendedDataEntity> validateChangeApplyGuaOrgQuota(List<ExtendedDataEntity> extendedDataEntityList) {
		// 提取担保合同单据id，是变更申请则取，不是则丢弃
		final Set<Long> guaContractIdSet = extendedDataEntityList.stream()
				.map(ExtendedDataEntity::getDataEntity)
				.filter(dataEntity -> GuaContractApplTypeEnum.isChangeApply(dataEntity.getString("applytype")))
				.map(dataEntity -> dataEntity.getLong(String.join(".", "guacontract", "id")))
				.collect(Collectors.toSet());
		// 根据单据id获取到担保合同
		return EmptyUtil.isEmpty(guaContractIdSet) ? extendedDataEntityList : this.validateGuaranteeContractChangeApply(guaContractIdSet, extendedDataEntityList);
	}

	/**
	 * Takes the contract ids of the change applications and the full entity list, and returns the
	 * entities that pass in their input order.
	 */
	private List<ExtendedDataEntity> validateGuaranteeContractChangeApply(Set<Long> guaContractIdSet, List<ExtendedDataEntity> extendedDataEntityList) {
		// 提取申请时对应的担保合同单据
		DynamicObject[] guaContractDyArray = BusinessDataServiceHelper.load(
				"gm_guaranteecontract",
				String.join(",", "id", String.join(".", "entry_guaranteeorg", "a_guaranteequota"), String.join(".", "entry_guaranteedorg", "b_guaranteequota")),
				new QFilter[]{new QFilter("id", "in", guaContractIdSet)}
		);
		
		// 提取担保合同中对应的所有额度id
		Set<Long> allGuaranteeQuotaIdSet = Arrays.stream(guaContractDyArray)
				.map(info -> info.getDynamicObjectCollection("entry_guaranteeorg"))
				.flatMap(Collection::stream)
				.filter(EmptyUtil::isNoEmpty)
				.map(entryRow -> entryRow.getLong("a_guaranteequota.id"))
				.filter(EmptyUtil::isNoEmpty)
				.collect(Collectors.toSet());
		// Quota ids from the guaranteed-party rows are merged into the guarantor set, so a quota
		// referenced on both sides is queried only once.
		Set<Long> bGuaranteeQuotaIdSet = Arrays.stream(guaContractDyArray)
				.map(info -> info.getDynamicObjectCollection("entry_guaranteedorg"))
				.flatMap(Collection::stream)
				.filter(EmptyUtil::isNoEmpty)
				.map(entryRow -> entryRow.getLong("b_guaranteequota.id"))
				.filter(EmptyUtil::isNoEmpty)
				.collect(Collectors.toSet());
		allGuaranteeQuotaIdSet.addAll(bGuaranteeQuotaIdSet);
		// If no row of any loaded contract references a quota, there is nothing to compare and
		// every entity passes.
		if (EmptyUtil.isEmpty(allGuaranteeQuotaIdSet)) {
			return extendedDataEntityList;
		}
		// 查询出对应的额度
		DynamicObjectCollection guaranteeQuotaDyColl = QueryServiceHelper.query("gm_guaranteequota",
				String.join(",", "id", "availablequota"),
				new QFilter[]{new QFilter("id", "in", allGuaranteeQuotaIdSet)});
		// Keyed by quota id; if an id appears twice the merge keeps the first row instead of
		// letting Collectors.toMap throw IllegalStateException.
		Map<Long, DynamicObject> guaranteeQuotaMap = guaranteeQuotaDyColl.stream().collect(Collectors.toMap(
				dy -> dy.getLong("id"),
				Function.identity(),
				(a, b) -> a
		));
		// The same id-keyed lookup for contracts, so each bill finds its contract without
		// rescanning the array.
		Map<Long, DynamicObject> guaContractMap = Arrays.stream(guaContractDyArray).collect(Collectors.toMap(
				bill -> bill.getLong("id"),
				Function.identity(),
				(a, b) -> a
		));

		// 判断担保额度可用额度是否为负数，为负数则提示错误，不通过校验
		List<ExtendedDataEntity> result = new ArrayList<>(extendedDataEntityList.size());
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 提取申请类型
			String applyType = dataEntity.getString("applytype");
			// 不是变更单则跳过
			if (!GuaContractApplTypeEnum.isChangeApply(applyType)) {
				result.add(extendedDataEntity);
				continue;
			}
			// 提取担保合同id
			Long contractId = dataEntity.getLong(String.join(".", "guacontract", "id"));
			// A contract id that the load did not return leaves no quotas to check, so the bill
			// passes.
			if (!guaContractMap.containsKey(contractId)) {
				result.add(extendedDataEntity);
				continue;
			}

			DynamicObject contractDy = guaContractMap.get(contractId);
			// Once any row fails, pass stays false, but both loops run to the end so every
			// offending row on both entries gets its own message.
			boolean pass = true;

			DynamicObjectCollection guaranteeOrgEntry = contractDy.getDynamicObjectCollection("entry_guaranteeorg");
			// Row numbers in the message are one-based: the guarantor row at i = 2 is reported as
			// row 3.
			for (int i = 0; i < guaranteeOrgEntry.size(); ++ i) {
				DynamicObject entryRow = guaranteeOrgEntry.get(i);
				Long quotaId = entryRow.getLong("a_guaranteequota.id");
				if (this.checkQuotaAvailableAmtLessThanZero(quotaId, guaranteeQuotaMap)) {
					this.addErrorMessage(
							extendedDataEntity,
							String.format(ResManager.loadKDString("删除后将导致担保人分录第%1$s行的担保额度可用额度为负数，请检查数据。", "GuaranteeApplyDeleteValidator_0", "tmc-gm-business"), i + 1)
					);
					pass = false;
				}
			}

			DynamicObjectCollection guaranteedOrgEntry = contractDy.getDynamicObjectCollection("entry_guaranteedorg");
			for (int i = 0; i < guaranteedOrgEntry.size(); ++ i) {
				DynamicObject entryRow = guaranteedOrgEntry.get(i);
				Long quotaId = entryRow.getLong("b_guaranteequota.id");
				if (this.checkQuotaAvailableAmtLessThanZero(quotaId, guaranteeQuotaMap)) {
					this.addErrorMessage(
							extendedDataEntity,
							String.format(ResManager.loadKDString("删除后将导致被担保人分录第%1$s行的担保额度可用额度为负数，请检查数据。", "GuaranteeApplyDeleteValidator_1", "tmc-gm-business"), i + 1)
					);
					pass = false;
				}
			}

			// Only bills with no failing row in either entry are added to the result.
			if (pass) {
				result.add(extendedDataEntity);
			}
		}
		return result;
	}

	/**
	 * Returns true only when the id is non-empty, is among the queried quotas, and its
	 * availablequota compares below zero. For example, -0.01 gives true and 0 gives false; a
	 * missing id or quota counts as passing.
	 */
	private boolean checkQuotaAvailableAmtLessThanZero(Long quotaId, Map<Long, DynamicObject> guaranteeQuotaMap) {
		if (EmptyUtil.isNoEmpty(quotaId) && guaranteeQuotaMap.containsKey(quotaId)) {
			DynamicObject quota = guaranteeQuotaMap.get(quotaId);
			return quota.getBigDecimal("availablequota").compareTo(BigDecimal.ZERO) < 0;
		}
		return false;
	}
}
