/*
 * Checks guarantee contract bills on submit, attaching errors or warnings to each bill instead of
 * throwing. For each bill, validate first checks the guarantor rows and then the guaranteed-party
 * rows against the guarantee quota bills they reference. It then compares the
 * guarantee-information entries with the contract amount and checks the pledged items, the
 * creditor, the date range and the pledge statuses. Both quota checks share maps that are created
 * once per batch, so quota taken by earlier rows and earlier bills counts against later ones. When
 * a linked apply bill exists, the usage already recorded for it is netted out of each row's
 * amount.
 */
package kd.tmc.gm.business.validate.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.CtrlLimitEnum;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

public class GuaranteeContractSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Field keys that validate and its helpers read from the bill and its entries; a new field
        // read from info belongs in this list too.
        List<String> sl = new ArrayList<>(10);
        sl.add("amount");
        sl.add("billno");
        sl.add("currency");
        sl.add("guaranteeway");
        sl.add("ensureentity");
        sl.add("ensureamtentity");
        sl.add("morentity");
        sl.add("enddate");
        sl.add("begindate");
        sl.add("sourcebillid");
        sl.add("applybill");
        sl.add("pletgageentity");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureentity.e_ensurerate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("ensureamtentity.a_ensurerate");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_amount");
        sl.add("pletgageentity.p_pleg");
        sl.add("isneedreg");
        sl.add("creditor");
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("creditortype");
        sl.add("entry_guaranteeorg.a_guaranteeorgtext");
        sl.add("entry_guaranteedorg.b_guaranteedorgtext");
        sl.add("creditortext");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        sl.add("creditor");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //缓存批量提交单据的对同一份额度的ocp的累计额
        Map<Long, BigDecimal> tempAvaQuotaMap = new HashMap<>(dataEntity.length);
        // Keyed by "quotaId_guaranteedOrgId", for example "1001_2002". It holds, for the whole
        // batch, the amount each guaranteed org has drawn on each quota, and is used only by
        // validateReGuaQuota.
        Map<String, BigDecimal> tempAvaQuotaOrgMap = new HashMap<>(dataEntity.length);
        // Both maps outlive each iteration, so bills are charged in array order. Given a quota
        // with 100 available, a first bill taking 60 leaves 40 for the next bill.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObject currency = info.getDynamicObject("currency");
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // An empty list only adds an error; the rest of the checks still run, and
            // validateGuaOrgQuota returns at once on an empty collection.
            if (EmptyUtil.isEmpty(guaOrgCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人信息不能为空。", "GuaranteeContractSubmitValidator_7", "tmc-gm-business", new Object[0]));
            }
            // The returned bill is passed to both quota checks. Usage rows recorded against it
            // under the apply bill type are subtracted from each row's amount, so the contract is
            // not charged twice for quota its apply bill already holds.
            DynamicObject applyBill = GuaranteeQuotaHelper.handleApplyBackQuota(info, GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue());
            // Guarantor rows are charged to tempAvaQuotaMap before guaranteed rows. Because the
            // map is keyed only by quota id, later rows on the same quota see the guarantor
            // amounts.
            validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, applyBill, tempAvaQuotaMap);
            //被担保人信息校验
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            if (EmptyUtil.isEmpty(reGuaCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人信息不能为空。", "GuaranteeContractSubmitValidator_8", "tmc-gm-business", new Object[0]));
            }
            // Unlike the guarantor check, this one also keeps the per-org map, because
            // guaranteed-party quotas are limited per guaranteed org as well as in total.
            validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, applyBill, tempAvaQuotaMap, tempAvaQuotaOrgMap);

            // Runs after the quota checks and before the four entry totals are read. The totals
            // therefore reflect whatever this call leaves in those entries.
            GuaranteeContractHelper.handleEntryByWay(info);
            //校验金额与主表金额是否一致
            DynamicObjectCollection ensuEntitys = info.getDynamicObjectCollection("ensureentity");
            DynamicObjectCollection ensuAmtEntitys = info.getDynamicObjectCollection("ensureamtentity");
            DynamicObjectCollection morEntitys = info.getDynamicObjectCollection("morentity");
            DynamicObjectCollection pleEntitys = info.getDynamicObjectCollection("pletgageentity");
            // Each total is the sum of its entry's rows, or zero when the entry has no rows.
            BigDecimal eAmt = ensuEntitys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal aAmt = ensuAmtEntitys.stream().map(o -> o.getBigDecimal("a_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal morAmt = morEntitys.stream().map(o -> o.getBigDecimal("m_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal pleAmt = pleEntitys.stream().map(o -> o.getBigDecimal("p_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            BigDecimal totalAmt = eAmt.add(aAmt).add(morAmt).add(pleAmt);
            // Only compared when at least one of the four entries has rows. compareTo ignores
            // scale, so 100.00 and 100 match. A mismatch is a warning, not an error.
            if ((EmptyUtil.isNoEmpty(ensuEntitys) || EmptyUtil.isNoEmpty(ensuAmtEntitys)
                    || EmptyUtil.isNoEmpty(morEntitys) || EmptyUtil.isNoEmpty(pleEntitys))
                    && totalAmt.compareTo(info.getBigDecimal("amount")) != 0) {
                addWarningMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的金额之和不等于担保合约金额。", "GuaranteeContractSubmitValidator_2", "tmc-gm-business", new Object[0]));
            }


            //校验抵质押物是否为空及可抵押价值是否足够，为空时跳过该单据的其余校验
            if (morEntitys.size() > 0) {
                // Counts rows without a pledged item. A single such row stops all later checks for
                // this bill through the continue below.
                long mCount = morEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("m_pleg"))).count();
                if (mCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business", new Object[0]));
                    // Skipping the rest of the bill here also keeps the pledge status check
                    // further down from reading a missing m_pleg.
                    continue;
                }else{
                    morEntitys.forEach(m -> {
                        // One query per row. If the pledge bill is not found, nothing is reported
                        // for that row.
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[] {
                                new QFilter("id", "=", m.getDynamicObject("m_pleg").getLong("id"))
                        });
                        // Warns when the row's amount exceeds the item's pledge value, for example
                        // 120 against a value of 100. Equal amounts pass.
                        if(EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("m_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物“%s”的可抵押价值小于当前抵押价值。", "GuaranteeContractSubmitValidator_15", "tmc-gm-business", new Object[] {
                                    pledgeBill.getString("billno")
                            }));
                        }
                    });
                }
            }
            if (pleEntitys.size() > 0) {
                // Same check as for morentity, but applied to pletgageentity through p_pleg and
                // p_amount.
                long pCount = pleEntitys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObject("p_pleg"))).count();
                if (pCount > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中的抵质押物为空，不允许提交。", "GuaranteeContractSubmitValidator_4", "tmc-gm-business", new Object[0]));
                    // Leaves this bill before the creditor, date and status checks, so they are
                    // not reported for it.
                    continue;
                }else{
                    pleEntitys.forEach(m -> {
                        DynamicObject pledgeBill = QueryServiceHelper.queryOne("gm_pledgebill", String.join(",", "pledgevalue", "billno"), new QFilter[] {
                                new QFilter("id", "=", m.getDynamicObject("p_pleg").getLong("id"))
                        });
                        if(EmptyUtil.isNoEmpty(pledgeBill) && m.getBigDecimal("p_amount").compareTo(pledgeBill.getBigDecimal("pledgevalue")) > 0) {
                            addWarningMessage(extendedDataEntity, ResManager.loadKDString("抵质押物“%s”的可抵押价值小于当前抵押价值。", "GuaranteeContractSubmitValidator_15", "tmc-gm-business", new Object[] {
                                    pledgeBill.getString("billno")
                            }));
                        }
                    });
                }
            }
            //校验被担保信息中被担保人和债权人是否相同
            String creditType = info.getString("creditortype");
            // When the creditor type is OTHER, the creditor is never compared with the guaranteed
            // orgs.
            boolean isOther = GuaranteeTypeEnum.OTHER.getValue().equals(creditType);
            Long creditorId = info.getLong("creditor");
            for (int i = 0; i < reGuaCollection.size(); i++) {
                //判断被担保人分录中的被担保人是否和债权人一致
                if (!isOther && EmptyUtil.isNoEmpty(creditorId) && reGuaCollection.get(i).getLong("b_guaranteedorg") == creditorId) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行中被担保人和债权人不能相同。",
                            "GuaranteeContractSubmitValidator_6", "tmc-gm-business", i + 1));
                }
            }
            Date beginDate = info.getDate("begindate");
            Date endDate = info.getDate("enddate");
            // A missing end date is accepted. Otherwise the end must fall strictly after the
            // begin, so a contract that begins and ends on the same day fails.
            if (endDate != null && !endDate.after(beginDate)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保结束日期必须大于担保开始日期。",
                        "GuaranteeApplySaveValidator_5", "tmc-gm-business", new Object[0]));
            }
            //校验抵质押物是否已审核且未被注销
            long morCount = morEntitys.stream().filter(o -> !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("m_pleg").getString("billstatus"))
                    || PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("m_pleg").getString("pledgestatus"))).count();
            long pleCount = pleEntitys.stream().filter(o -> !BillStatusEnum.AUDIT.getValue().equals(o.getDynamicObject("p_pleg").getString("billstatus"))
                    || PledgeStatusEnum.CACELPLEDGE.getValue().equals(o.getDynamicObject("p_pleg").getString("pledgestatus"))).count();
            // Both entries report through one combined error, so the message appears at most once
            // per bill.
            if (EmptyUtil.isNoEmpty(morCount) || EmptyUtil.isNoEmpty(pleCount)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保信息中所选的抵质押物非已审核状态或已被注销，请修改后再提交。", "GuaranteeContractSubmitValidator_3", "tmc-gm-business", new Object[0]));
            }

        }
    }

    /**
     * 校验被担保人额度是否足够
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity,
                                    DynamicObjectCollection reGuaCollection,
                                    DynamicObject currency,
                                    DynamicObject changeApplyBill,
                                    Map<Long, BigDecimal> tempAvaQuotaMap,
                                    Map<String, BigDecimal> tempAvaQuotaOrgMap) {
        // An empty collection is already reported by validate, so no further message is added
        // here.
        if (EmptyUtil.isEmpty(reGuaCollection)) {
            return;
        }

        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");
        // Running total per quota id within this one bill. It is compared on its own, separately
        // from the batch-wide tempAvaQuotaMap.
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for (int i = 0; i < reGuaCollection.size(); i++) {
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            // 校验担保额度状态
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            // Rows without a quota bill are not checked or charged at all.
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                continue;
            } else {
                // Reloads the quota bill by its primary key with the property set named by
                // QUOTA_PROP_NAME. The checks below read the reloaded object, not the reference
                // held in the row.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            }
            String quotaEnable = guaranteeQuota.getString("enable");
            // A disabled or unaudited quota adds an error but does not skip the row. The amount
            // checks below still run and can still charge the maps.
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                    || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                        "GuaranteeContractSubmitValidator_10", "tmc-gm-business", i + 1));
            }
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            DynamicObjectCollection guaranteedOrgCollection = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
            // With no guaranteed-org entries, the set is empty, so the membership test below fails
            // for every row.
            Set<Long> quotaReOrgIds = EmptyUtil.isEmpty(guaranteedOrgCollection) ? new HashSet<>(8) : guaranteedOrgCollection.stream().map(q -> q.getLong("q_guaranteedorg")).collect(Collectors.toSet());
            // The quota must be controlled by guaranteed org, and the row's guaranteed org must be
            // one of the quota's guaranteed orgs.
            if (!CtrlLimitEnum.GUARANTEED_ORG.getValue().equals(ctrlLimit)
                    || !quotaReOrgIds.contains(reGuaEntry.getLong("b_guaranteedorg"))) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("被担保人分录第%1$d行的担保额度单“控制对象”或“被担保人”不符合，请重新选择。",
                                "GuaranteeContractSubmitValidator_14", "tmc-gm-business", new Object[0]), i + 1)
                );
            }
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            // The contract's begin date must fall within the quota's range. A quota that begins
            // after the contract fails; a quota with no end date is open-ended.
            if (beginDate.after(info.getDate("begindate"))
                    || (endDate != null && endDate.before(info.getDate("begindate")))) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“担保开始日期”不在被担保人分录第%1$d行担保额度单的日期范围内，请重新选择。",
                        "GuaranteeContractSubmitValidator_11", "tmc-gm-business", new Object[0]), i + 1)
                );
            }
            // 校验被担保人额度是否足够
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, reGuaEntry.getBigDecimal("b_gamount"));
            // 为空，说明没有找到汇率
            if (EmptyUtil.isEmpty(quotaAmt)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                "GuaranteeApplySubmitValidator_0", "tmc-gm-business", new Object[0]), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
            } else {
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // 存在关联的担保申请单时，扣除其已占用的额度
                if (EmptyUtil.isNoEmpty(changeApplyBill)) {
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", reGuaEntry.getString("b_reguaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("b_guaranteedorg")));
                    idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid", "=", changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt = changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                                .add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    // Example: a converted row amount of 80 with 30 recorded for the linked apply
                    // bill leaves 50 to check and charge.
                    quotaAmt = quotaAmt.subtract(changeApplyQuotaAmt);
                }
                BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                if (EmptyUtil.isEmpty(beforeQuotaAmt)) {
                    beforeQuotaAmt = BigDecimal.ZERO;
                }
                // This batch-wide amount can already include guarantor rows and earlier bills on
                // the same quota id.
                BigDecimal tempOcpQuota = tempAvaQuotaMap.getOrDefault((Long) guaranteeQuota.getPkValue(), BigDecimal.ZERO);
                // 校验申请占用金额合计是否大于担保额度上可用金额
                if (quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0
                        || quotaAmt.add(tempOcpQuota).compareTo(guaranteeQuota.getBigDecimal("availablequota")) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeContractSubmitValidator_1", "tmc-gm-business", i + 1));
                } else {
                    // 校验担保人额度内的被担保人
                    DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                    Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                    String orgKey = guaranteeQuota.getPkValue() + "_" + reGuaOrgId;
                    BigDecimal preOrgAmt = tempAvaQuotaOrgMap.getOrDefault(orgKey, BigDecimal.ZERO);
                    for (DynamicObject entry : entryList) {
                        // Only the quota entries for this row's guaranteed org are examined.
                        if (!reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                            continue;
                        }
                        QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                        // TMCORG 类型同时查询 ORG 和 TMCORG 的占用数据
                        List<String> guaranteedOrgTypeList = Collections.singletonList(entry.getString("q_reguaranteetype"));
                        if (GuaranteeTypeEnum.TMCORG.getValue().equals(entry.getString("q_reguaranteetype"))) {
                            guaranteedOrgTypeList = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
                        }
                        qidFilter.and(new QFilter("gmorgtype", "in", guaranteedOrgTypeList));
                        qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));
                        DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{qidFilter});
                        BigDecimal usedQuotaSum = BigDecimal.ZERO;
                        BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                        for (DynamicObject quotaUseDO : quotaUseList) {
                            usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                            advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                        }
                        // The sums are written onto the in-memory quota entry so that
                        // getAvailableQuota reads current usage. Nothing here saves them.
                        entry.set("q_usedquota", usedQuotaSum);
                        entry.set("q_advancequota", advanceQuotaSum);
                        // The batch-wide amount this org has already drawn, plus this row, must
                        // fit the org's available share. The break stops at the first failing
                        // entry, so one row gives at most one such error.
                        if (quotaAmt.add(preOrgAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("被担保人分录第%1$d行的“担保额度”不足，请重新选择。",
                                    "GuaranteeContractSubmitValidator_13", "tmc-gm-business", new Object[0]), i + 1));
                            break;
                        }
                    }
                    // All three maps are charged whenever the quota-level check passed, even if
                    // the per-org check just failed.
                    reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));
                    tempAvaQuotaOrgMap.put(orgKey, preOrgAmt.add(quotaAmt));
                    tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(), quotaAmt.add(tempOcpQuota));
                }

            }
        }


    }

    /**
     * Checks guarantor rows the same way but without a per-org limit. The quota must belong to the
     * guarantor, and each row's converted amount is compared with the quota's available amount
     * less what the batch has already charged to it.
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection guaOrgCollection,
                                     DynamicObject currency, DynamicObject changeApplyBill,
                                     Map<Long, BigDecimal> tempAvaQuotaMap) {
        if (EmptyUtil.isEmpty(guaOrgCollection)) {
            return;
        }
        DynamicObject info = extendedDataEntity.getDataEntity();
        Long currencyId = currency.getLong("id");
        for (int i = 0; i < guaOrgCollection.size(); i++) {
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            // 校验担保额度状态
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            if (EmptyUtil.isEmpty(guaranteeQuota)) {
                // Rows without a quota bill are not checked or charged.
                continue;
            } else {
                // Reloads the quota bill by its primary key with the property set named by
                // QUOTA_PROP_NAME. The checks below read the reloaded object.
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota", GuaranteeQuotaHelper.QUOTA_PROP_NAME);
            }
            String quotaEnable = guaranteeQuota.getString("enable");
            // Adds an error but keeps going, so the amount check and the charge below still apply
            // to this row.
            if (BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)
                    || !BillStatusEnum.AUDIT.getValue().equals(guaranteeQuota.getString("status"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度单已关闭或被反审核，请重新选择。",
                        "GuaranteeContractSubmitValidator_9", "tmc-gm-business", i + 1));
            }
            String ctrlLimit = guaranteeQuota.getString("ctrllimit");
            Long quotaOrgId = guaranteeQuota.getLong("org.id");
            // The quota must be controlled by guarantor, and its org must be the row's guarantor.
            if (!CtrlLimitEnum.GUARANTEE_ORG.getValue().equals(ctrlLimit)
                    || !quotaOrgId.equals(guaOrgEntry.getLong("a_guaranteeorg"))) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("担保人分录第%1$d行担保额度单的“控制对象”或“担保人”不符合，请重新选择。",
                                "GuaranteeContractSubmitValidator_12", "tmc-gm-business", new Object[0]), i + 1)
                );
            }
            Date beginDate = guaranteeQuota.getDate("begindate");
            Date endDate = guaranteeQuota.getDate("enddate");
            // The contract's begin date must fall within the quota's range. A null quota end date
            // means the quota has no end.
            if (beginDate.after(info.getDate("begindate"))
                    || (endDate != null && endDate.before(info.getDate("begindate")))) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“担保开始日期”不在担保人分录第%1$d行担保额度单的日期范围内，请重新选择。",
                        "GuaranteeContractSubmitValidator_16", "tmc-gm-business", new Object[0]), i + 1)
                );
            }
            // 校验担保人额度是否足够
            BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, guaOrgEntry.getBigDecimal("a_gamount"));
            // 为空，说明没有找到汇率
            if (EmptyUtil.isEmpty(quotaAmt)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                "GuaranteeApplySubmitValidator_0", "tmc-gm-business", new Object[0]), currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
            } else {
                BigDecimal changeApplyQuotaAmt = BigDecimal.ZERO;
                // 存在关联的担保申请单时，扣除其已占用的额度
                if (EmptyUtil.isNoEmpty(changeApplyBill)) {
                    QFilter idFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                    idFilter.and(new QFilter("gmorgtype", "=", guaOrgEntry.getString("a_guaranteetype")));
                    idFilter.and(new QFilter("gmorgid", "=", guaOrgEntry.getLong("a_guaranteeorg")));
                    idFilter.and(new QFilter("gmbilltype", "=", GmSourceBillTypeEnum.GUARANTEE_APPLY.getValue()));
                    idFilter.and(new QFilter("gmbillid", "=", changeApplyBill.getPkValue()));
                    DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{idFilter});
                    for (DynamicObject quotaUseDO : quotaUseList) {
                        changeApplyQuotaAmt = changeApplyQuotaAmt.add(quotaUseDO.getBigDecimal("gmadvancequota"))
                                .add(quotaUseDO.getBigDecimal("gmactualquota"));
                    }
                    // The linked apply bill's recorded advance and actual usage for this quota,
                    // guarantor type and org is subtracted from the row amount.
                    quotaAmt = quotaAmt.subtract(changeApplyQuotaAmt);
                }
                BigDecimal tempOcpQuota = tempAvaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                // Example: 100 available with 60 already charged in the batch leaves 40, so a row
                // of 50 fails.
                BigDecimal availableQuota = guaranteeQuota.getBigDecimal("availablequota").subtract(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota);
                // 校验占用金额是否超过可用额度
                if (quotaAmt.compareTo(availableQuota) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。",
                            "GuaranteeContractSubmitValidator_5", "tmc-gm-business", i + 1));
                }
                // The row is charged even when it failed the check above. With the example's
                // numbers, the map moves from 60 to 110, and every later row on this quota sees
                // that.
                tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(), quotaAmt.add(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota));
            }

        }
    }
}
