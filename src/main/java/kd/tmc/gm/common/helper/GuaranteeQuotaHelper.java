/*
 * Keeps guarantee quotas in step with the bills that use them. Totals (availablequota, usedquota)
 * live on gm_guaranteequota, while per-bill use records in gm_guaranteequotause hold actual and
 * advance amounts. cancelWriteBackQuota undoes all of a bill's uses.
 * cancelWriteBackChangeApplyQuota undoes only the net difference a change made, grouping both
 * versions' entry rows by quota, party type and org through collect and add. Amounts in another
 * currency pass through getQuotaBigDecimal.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaContractApplTypeEnum;

/**
 * @Description 担保额度公共方法：额度占用记录为 gm_guaranteequotause
 * （gmguaranteequota、gmorgtype、gmorgid、gmbilltype、gmbillid、gmactualquota、gmadvancequota）
 */
public class GuaranteeQuotaHelper {

	/** 校验担保额度时读取的额度字段 */
	public static final String QUOTA_PROP_NAME = String.join(",", "id", "billno", "status", "enable", "ctrllimit", "org",
			"currency", "begindate", "enddate", "totalamount", "usedquota", "availablequota", "entry_guaranteedorg",
			"entry_guaranteedorg.q_reguaranteetype", "entry_guaranteedorg.q_guaranteedorg", "entry_guaranteedorg.q_limitamount",
			"entry_guaranteedorg.q_usedquota", "entry_guaranteedorg.q_advancequota");

	private static final String QUOTA_USE = "gm_guaranteequotause";

	/**
	 * 按额度币种折算金额：币种相同原值返回；否则按汇率表 bd_exrate（orgcur -> cur，excval）折算，无汇率返回null
	 */
	public static BigDecimal getQuotaBigDecimal(DynamicObject quota, Long currencyId, BigDecimal amount) {
		long quotaCurrencyId = quota.getLong("currency");
		// Comparing the long with the Long unboxes currencyId, so it must not be null.
		if (quotaCurrencyId == currencyId) {
			return amount;
		}
		// The amount's currency is orgcur and the quota's is cur; example: amount 100 with excval
		// 7 gives 700 in the quota currency.
		DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{
				new QFilter("orgcur", "=", currencyId), new QFilter("cur", "=", quotaCurrencyId)});
		return rate == null ? null : amount.multiply(rate.getBigDecimal("excval"));
	}

	/**
	 * 被担保人分录行可用额度 = 限定额度 - 已用额度 - 预占额度
	 */
	public static BigDecimal getAvailableQuota(DynamicObject entry) {
		// Example: limit 5000, used 2000 and advance 500 give 2500; the result goes negative once
		// use passes the limit.
		return entry.getBigDecimal("q_limitamount").subtract(entry.getBigDecimal("q_usedquota"))
				.subtract(entry.getBigDecimal("q_advancequota"));
	}

	/**
	 * 单据来源的变更申请（仍占用额度）：担保合同取其申请单，担保申请取自身；非变更申请返回null
	 */
	public static DynamicObject handleApplyBackQuota(DynamicObject bill, String sourceBillType) {
		DynamicObject apply = bill;
		// For a contract, the apply is its applybill reloaded from gm_guaranteeapply, and a
		// contract without one gives null; any other source type tests the bill itself.
		if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(sourceBillType)) {
			DynamicObject applyBill = bill.getDynamicObject("applybill");
			apply = EmptyUtil.isEmpty(applyBill) ? null
					: TmcDataServiceHelper.loadSingle(applyBill.getPkValue(), GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue());
		}
		return apply != null && GuaContractApplTypeEnum.isChangeApply(apply.getString("applytype")) ? apply : null;
	}

	/**
	 * 删除单据的额度占用记录，并恢复额度：可用额度加回实占与预占，已用额度减去实占
	 */
	public static void cancelWriteBackQuota(DynamicObject bill, String billType) {
		// Finds every use of this bill type and id; with none found no quota changes and no delete
		// runs.
		DynamicObject[] uses = TmcDataServiceHelper.load(QUOTA_USE,
				"gmguaranteequota,gmactualquota,gmadvancequota", new QFilter[]{
						new QFilter("gmbilltype", "=", billType), new QFilter("gmbillid", "=", bill.getPkValue())});
		for (DynamicObject use : uses) {
			DynamicObject quota = TmcDataServiceHelper.loadSingle(use.getLong("gmguaranteequota"), "gm_guaranteequota");
			if (quota != null) {
				BigDecimal actual = use.getBigDecimal("gmactualquota");
				// Example: available 8000, actual 1500 and advance 500 give available 10000, while
				// used drops by the 1500 actual amount only.
				quota.set("availablequota", quota.getBigDecimal("availablequota").add(actual).add(use.getBigDecimal("gmadvancequota")));
				quota.set("usedquota", quota.getBigDecimal("usedquota").subtract(actual));
				TmcDataServiceHelper.save(new DynamicObject[]{quota});
			}
		}
		if (uses.length > 0) {
			// Uses are deleted only after every quota has been saved, through the delete operation
			// on their ids.
			TmcOperateServiceHelper.execOperate("delete", QUOTA_USE,
					Arrays.stream(uses).map(DynamicObject::getPkValue).toArray(), OperateOption.create());
		}
	}

	/**
	 * 变更撤回：按（额度、类型、组织）比较变更后与变更前的担保金额，差额退回额度，并从合同的额度占用中扣除
	 */
	public static void cancelWriteBackChangeApplyQuota(DynamicObject changed, DynamicObject earlier) {
		// LinkedHashMap keeps the order keys are first seen, so quotas are updated in entry row
		// order.
		Map<String, BigDecimal> delta = new LinkedHashMap<>();
		collect(changed, BigDecimal.ONE, delta);
		// The changed version adds and the earlier one subtracts: 3000 after and 2000 before under
		// one key leave 1000 to return, and a key found only in the earlier version gives a
		// negative delta, which takes quota back.
		collect(earlier, BigDecimal.ONE.negate(), delta);
		// Deltas are in the earlier contract's currency and are converted to each quota's
		// currency.
		Long currencyId = earlier.getLong("currency");
		for (Map.Entry<String, BigDecimal> entry : delta.entrySet()) {
			String[] key = entry.getKey().split("\\|");
			DynamicObject quota = TmcDataServiceHelper.loadSingle(Long.valueOf(key[0]), "gm_guaranteequota");
			// The quota is loaded before this check, so an unchanged key still costs a load.
			if (entry.getValue().signum() == 0 || quota == null) {
				continue;
			}
			BigDecimal amount = getQuotaBigDecimal(quota, currencyId, entry.getValue());
			// Without a rate the unconverted delta is applied.
			BigDecimal back = amount == null ? entry.getValue() : amount;
			quota.set("availablequota", quota.getBigDecimal("availablequota").add(back));
			quota.set("usedquota", quota.getBigDecimal("usedquota").subtract(back));
			TmcDataServiceHelper.save(new DynamicObject[]{quota});
			// Only the earlier contract's own uses for this quota, type and org are reduced, by
			// the same converted amount.
			DynamicObject[] uses = TmcDataServiceHelper.load(QUOTA_USE, "gmactualquota", new QFilter[]{
					new QFilter("gmguaranteequota", "=", quota.getPkValue()), new QFilter("gmorgtype", "=", key[1]),
					new QFilter("gmorgid", "=", Long.valueOf(key[2])),
					new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue()),
					new QFilter("gmbillid", "=", earlier.getPkValue())});
			for (DynamicObject use : uses) {
				use.set("gmactualquota", use.getBigDecimal("gmactualquota").subtract(back));
			}
			TmcDataServiceHelper.save(uses);
		}
	}

	private static void collect(DynamicObject contract, BigDecimal sign, Map<String, BigDecimal> delta) {
		add(contract.getDynamicObjectCollection("entry_guaranteeorg"), "a_guaranteequota", "a_guaranteetype", "a_guaranteeorg", "a_gamount", sign, delta);
		add(contract.getDynamicObjectCollection("entry_guaranteedorg"), "b_guaranteequota", "b_reguaranteetype", "b_guaranteedorg", "b_gamount", sign, delta);
	}

	private static void add(DynamicObjectCollection rows, String quotaField, String typeField, String orgField, String amountField,
							BigDecimal sign, Map<String, BigDecimal> delta) {
		for (DynamicObject row : rows) {
			if (EmptyUtil.isNoEmpty(row.getDynamicObject(quotaField))) {
				// The key is quota id, type code and org id joined by |, and
				// cancelWriteBackChangeApplyQuota splits it back, so a type code must not contain
				// |.
				String key = row.getLong(quotaField) + "|" + row.getString(typeField) + "|" + row.getLong(orgField);
				// Rows sharing a key are summed; example: two rows of 500 under sign -1 give
				// -1000.
				delta.merge(key, row.getBigDecimal(amountField).multiply(sign), BigDecimal::add);
			}
		}
	}
}
