/*
 * Guards un-closing a guarantee contract: the bill must be audited, currently closed and never
 * changed, and every guarantee quota its guarantor and guaranteed-party entries point to must
 * still cover the entry amount. For each contract, validate runs validateGuaOrgQuota and then
 * validateReGuaQuota. Both reload each quota, convert the entry amount into the quota's currency
 * through GuaranteeQuotaHelper, and compare it with the quota's available amount. The two maps
 * created in validate carry amounts already claimed by earlier rows and earlier contracts of the
 * same batch, so several contracts that each fit alone cannot pass together against one quota.
 */
package kd.tmc.gm.business.validate.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.tmc.gm.common.enums.GuaConBizStatusEnum;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * 担保合同反关闭校验：单据状态、业务状态、变更状态及担保额度余额
 */
public class GuaranteeContractUnCloseValidator extends AbstractTmcBizOppValidator {


    /**
     * The entry fields a_gamount, b_gamount, a_guaranteequota, b_guaranteequota and
     * b_guaranteedorg listed here are the ones the quota checks read.
     */
    @Override
    public List<String> getSelector() {
        List<String> sl = new ArrayList<>(10);
        sl.add("bizstatus");
        sl.add("oldbizstatus");
        sl.add("billstatus");
        sl.add("currency");
        sl.add("closeuser");
        sl.add("closetime");
        sl.add("ischange");
        sl.add("begindate");
        sl.add("enddate");
        sl.add("ensureentity.e_amount");
        sl.add("ensureamtentity.a_amount");
        sl.add("morentity.m_amount");
        sl.add("morentity.m_pleg");
        sl.add("pletgageentity.p_pleg");
        sl.add("pletgageentity.p_amount");
        sl.add("entry_guaranteeorg");
        sl.add("entry_guaranteedorg");
        sl.add("entry_guaranteeorg.a_guaranteetype");
        sl.add("entry_guaranteedorg.b_reguaranteetype");
        sl.add("entry_guaranteeorg.a_guaranteeorgtext");
        sl.add("entry_guaranteedorg.b_guaranteedorgtext");
        sl.add("entry_guaranteeorg.a_guaranteeorg");
        sl.add("entry_guaranteedorg.b_guaranteedorg");
        sl.add("entry_guaranteeorg.a_gamount");
        sl.add("entry_guaranteedorg.b_gamount");
        sl.add("entry_guaranteeorg.a_guaranteequota");
        sl.add("entry_guaranteedorg.b_guaranteequota");
        return sl;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Both maps live for the whole batch. tempAvaQuotaMap sums the amounts claimed per quota
        // id by both entry types. tempAvaQuotaOrgMap sums them per quota and guaranteed party,
        // under the key quotaId_orgId.
        Map<Long, BigDecimal> tempAvaQuotaMap = new HashMap<>(dataEntities.length);
        Map<String, BigDecimal> tempAvaQuotaOrgMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 当前反关闭的担保合同
            DynamicObject info = extendedDataEntity.getDataEntity();
            // The status checks only add messages and do not skip the quota checks, so a contract
            // can collect several errors while its amounts still enter the shared maps.
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据状态非已审核，不允许反关闭。",
                                "GuaranteeContractUnCloseValidator_0",
                                "tmc-gm-business"));
            }
            if (!GuaConBizStatusEnum.CLOSED.getValue().equals(info.getString("bizstatus"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("担保合同非已关闭，不允许反关闭。",
                                "GuaranteeContractUnCloseValidator_1",
                                "tmc-gm-business"));
            }
            if (info.getBoolean("ischange")) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("已发生变更的担保合同不允许反关闭。",
                                "GuaranteeContractUnCloseValidator_2",
                                "tmc-gm-business"));
            }

            // 额度余额校验
            // 担保合同币种
            DynamicObject currency = info.getDynamicObject("currency");
            // 担保人分录
            DynamicObjectCollection guaOrgCollection = info.getDynamicObjectCollection("entry_guaranteeorg");
            // Guarantor rows run first, so their claims are already in tempAvaQuotaMap when this
            // contract's guaranteed-party rows are checked against the same quota.
            validateGuaOrgQuota(extendedDataEntity, guaOrgCollection, currency, tempAvaQuotaMap);
            // 被担保分录
            DynamicObjectCollection reGuaCollection = info.getDynamicObjectCollection("entry_guaranteedorg");
            validateReGuaQuota(extendedDataEntity, reGuaCollection, currency, tempAvaQuotaMap, tempAvaQuotaOrgMap);
        }
    }

    /**
     * Checks each guaranteed-party row twice: first against the quota's overall available amount,
     * then against the available amount of the quota entry for that party, recomputed from usage
     * records. Rows with no quota are skipped without an error.
     */
    private void validateReGuaQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection reGuaCollection,
                                    DynamicObject currency, Map<Long, BigDecimal> tempAvaQuotaMap,
                                    Map<String, BigDecimal> tempAvaQuotaOrgMap) {
        if (EmptyUtil.isEmpty(reGuaCollection)) {
            return;
        }
        // 币种id
        Long currencyId = currency.getLong("id");
        // 本合同各分录临时占用的额度Map<额度id, 已占用额度>，防止同一合同多行使用同一额度时都校验通过
        Map<Long, BigDecimal> reGuaQuotaMap = new HashMap<>();
        for (int i = 0; i < reGuaCollection.size(); i++) {
            // 被担保人分录行
            DynamicObject reGuaEntry = reGuaCollection.get(i);
            // 担保额度
            DynamicObject guaranteeQuota = reGuaEntry.getDynamicObject("b_guaranteequota");
            if (!EmptyUtil.isEmpty(guaranteeQuota)) {
                // 重新查询担保额度，避免使用历史数据校验
                guaranteeQuota = TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota",
                        GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                String quotaEnable = guaranteeQuota.getString("enable");
                // A disabled quota is neither checked nor recorded in any map.
                if (!BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)) {
                    // 换算为额度币种的担保金额
                    BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId, reGuaEntry.getBigDecimal("b_gamount"));
                    // An empty conversion result means no exchange rate was found between the
                    // contract and quota currencies. The row is reported and skipped, so its
                    // amount never enters the maps.
                    if (EmptyUtil.isEmpty(quotaAmt)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                        "GuaranteeApplySubmitValidator_0", "tmc-gm-business"),
                                        currency.getString("name"), guaranteeQuota.getDynamicObject("currency").getString("name")));
                        continue;
                    }
                    // 本合同此前分录已占用的额度，默认为0
                    BigDecimal beforeQuotaAmt = reGuaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                    if (EmptyUtil.isEmpty(beforeQuotaAmt)) {
                        beforeQuotaAmt = BigDecimal.ZERO;
                    }
                    // 本次批量校验中已临时占用的额度，默认为0
                    BigDecimal tempOcpQuota = tempAvaQuotaMap.getOrDefault((Long) guaranteeQuota.getPkValue(), BigDecimal.ZERO);
                    // 分别加上两种已占用额度后均不超过可用额度
                    if (quotaAmt.add(beforeQuotaAmt).compareTo(guaranteeQuota.getBigDecimal("availablequota")) <= 0
                            && quotaAmt.add(tempOcpQuota).compareTo(guaranteeQuota.getBigDecimal("availablequota")) <= 0) {
                        // Both totals fit if we are here. For example, with 100 available, an
                        // amount of 40 plus 50 from earlier rows of this contract gives 90 and
                        // passes; if the batch had already claimed 70, the sum of 110 would go to
                        // the else branch instead.
                        DynamicObjectCollection entryList = guaranteeQuota.getDynamicObjectCollection("entry_guaranteedorg");
                        Long reGuaOrgId = reGuaEntry.getLong("b_guaranteedorg");
                        // 额度id与被担保人组合键
                        String orgKey = guaranteeQuota.getPkValue() + "_" + reGuaOrgId;
                        // 该被担保人已临时占用的额度，默认为0
                        BigDecimal preOrgAmt = tempAvaQuotaOrgMap.getOrDefault(orgKey, BigDecimal.ZERO);
                        for (DynamicObject entry : entryList) {
                            // Only the quota entry whose q_guaranteedorg equals this row's party
                            // is checked; if none matches, the overall test is the row's only
                            // limit.
                            if (reGuaOrgId.equals(entry.getLong("q_guaranteedorg"))) {
                                // 按被担保人查询额度使用记录，汇总实际占用和预占额度
                                QFilter qidFilter = new QFilter("gmguaranteequota", "=", guaranteeQuota.getPkValue());
                                qidFilter.and(new QFilter("gmorgtype", "=", entry.getString("q_reguaranteetype")));
                                qidFilter.and(new QFilter("gmorgid", "=", entry.getLong("q_guaranteedorg")));
                                // Usage rows are filtered by quota, party type and party id; an
                                // empty result leaves both sums at zero.
                                DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", "gmactualquota,gmadvancequota", new QFilter[]{qidFilter});
                                BigDecimal usedQuotaSum = BigDecimal.ZERO;
                                BigDecimal advanceQuotaSum = BigDecimal.ZERO;
                                for (DynamicObject quotaUseDO : quotaUseList) {
                                    usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                                    advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
                                }
                                // 汇总结果写入额度分录，用于计算可用额度
                                entry.set("q_usedquota", usedQuotaSum);
                                // The sums must be set on the entry before getAvailableQuota reads
                                // it in the comparison below.
                                entry.set("q_advancequota", advanceQuotaSum);

                                // Adds what this batch already placed on the same party under this
                                // quota, e.g. an amount of 30 plus 20 earlier makes 50, which
                                // exceeds an available 45 and reports the row.
                                if (quotaAmt.add(preOrgAmt).compareTo(GuaranteeQuotaHelper.getAvailableQuota(entry)) > 0) {
                                    addErrorMessage(extendedDataEntity,
                                            ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                                    "GuaranteeApplySubmitValidator_2",
                                                    "tmc-gm-business",
                                                    i + 1));
                                    // Stops scanning quota entries after the first shortfall for
                                    // this row.
                                    break;
                                }
                            }
                        }
                        // 将本次使用的额度放入临时map里，避免多张单据校验通过
                        reGuaQuotaMap.put((Long) guaranteeQuota.getPkValue(), beforeQuotaAmt.add(quotaAmt));
                        // The running totals grow by this row's amount even when the per-party
                        // check above reported, so later rows and contracts count it as claimed.
                        tempAvaQuotaOrgMap.put(orgKey, preOrgAmt.add(quotaAmt));
                        tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(), quotaAmt.add(tempOcpQuota));
                    } else {
                        // Failing the overall test records nothing in the maps for this row.
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("被担保人分录第%s行担保额度金额不足，请重新选择。",
                                        "GuaranteeApplySubmitValidator_2",
                                        "tmc-gm-business",
                                        i + 1));
                    }
                }
            }
        }
    }

    /**
     * Checks each guarantor row against the quota's available amount minus what earlier rows in
     * the batch have claimed, e.g. 100 available with 30 claimed leaves 70, so an amount of 80
     * reports. Rows without a quota or with a disabled quota are skipped.
     */
    private void validateGuaOrgQuota(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection guaOrgCollection,
                                     DynamicObject currency, Map<Long, BigDecimal> tempAvaQuotaMap) {
        if (EmptyUtil.isEmpty(guaOrgCollection)) {
            return;
        }
        // 币种id
        Long currencyId = currency.getLong("id");
        for (int i = 0; i < guaOrgCollection.size(); i++) {
            // 担保人分录行
            DynamicObject guaOrgEntry = guaOrgCollection.get(i);
            // 担保额度
            DynamicObject guaranteeQuota = guaOrgEntry.getDynamicObject("a_guaranteequota");
            if (!EmptyUtil.isEmpty(guaranteeQuota)) {
                // 重新查询担保额度，避免使用历史数据校验
                guaranteeQuota =
                        TmcDataServiceHelper.loadSingle(guaranteeQuota.getPkValue(), "gm_guaranteequota",
                                GuaranteeQuotaHelper.QUOTA_PROP_NAME);
                String quotaEnable = guaranteeQuota.getString("enable");
                if (!BaseEnableEnum.DISABLE.getValue().equals(quotaEnable)) {
                    // 换算为额度币种的担保金额
                    BigDecimal quotaAmt = GuaranteeQuotaHelper.getQuotaBigDecimal(guaranteeQuota, currencyId,
                            guaOrgEntry.getBigDecimal("a_gamount"));
                    // As in validateReGuaQuota, a missing conversion reports the row and skips it
                    // without claiming anything.
                    if (EmptyUtil.isEmpty(quotaAmt)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(
                                        ResManager.loadKDString("没有找到%1$s币种和%2$s币种的转换汇率。",
                                                "GuaranteeApplySubmitValidator_0",
                                                "tmc-gm-business"),
                                        currency.getString("name"),
                                        guaranteeQuota.getDynamicObject("currency").getString("name")));
                        continue;
                    }
                    // 获取临时已使用额度
                    BigDecimal tempOcpQuota = tempAvaQuotaMap.get((Long) guaranteeQuota.getPkValue());
                    // 可用额度扣除临时已使用额度（没有则按0）
                    BigDecimal availableQuota =
                            guaranteeQuota.getBigDecimal("availablequota").subtract(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota);
                    // An amount equal to the remainder passes. The row's amount is added to the
                    // map afterwards even when this check reports, so in the example above the
                    // claimed total becomes 110 and later rows see a negative remainder.
                    if (quotaAmt.compareTo(availableQuota) > 0) {
                        // Row numbers in the message are i + 1, counting from one.
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("担保人分录第%s行担保额度金额不足，请重新选择。",
                                        "GuaranteeApplySubmitValidator_1",
                                        "tmc-gm-business",
                                        i + 1));
                    }
                    // 将本次使用的额度放入临时map里，避免多张单据校验通过
                    tempAvaQuotaMap.put((Long) guaranteeQuota.getPkValue(),
                            quotaAmt.add(tempOcpQuota == null ? BigDecimal.ZERO : tempOcpQuota));
                }
            }
        }

    }
}
