/*
 * Checks each pledge bill before save: the begin date must fall strictly before the end date, and
 * the initial appraised value, current appraised value and original value must not be negative.
 * getSelector extends the parent's field list with the five fields these checks read, and validate
 * runs all four checks on every entity, so one bill can collect several messages.
 */
package kd.tmc.gm.business.validate.consistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存校验器：
 * 
 * @description: 继承保存校验器
 */
public class PledgeBillConsistenceSaveValidator extends ConsistenceSaveValidator {

    /**
     * Appends to the list the superclass returns; the names added are exactly the fields read by
     * the checks below.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("begindate");
        selector.add("enddate");
        selector.add("initialappraisedvalue");
        selector.add("currentappraisedvalue");
        selector.add("originalvalue");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // All four checks run for each entity whatever the earlier ones reported, because none
        // returns a result that is tested here.
        for (ExtendedDataEntity entity : dataEntity) {
            validateBeginDate(entity);
            // 最初评估价值不能为负数
            validateInitialAppraisedValue(entity);
            // 当前评估价值不能为负数
            validateCurrentAppraisedValue(entity);
            // 原值不能为负数
            validateOriginalValue(entity);
        }

    }

    // 日期校验
    private void validateBeginDate(ExtendedDataEntity entity) {
        DynamicObject pledgeBill = entity.getDataEntity();
        Date beginDate = pledgeBill.getDate("begindate");
        // A missing date on either side skips the comparison, so a bill with only one date gets no
        // date error.
        if (EmptyUtil.isEmpty(beginDate)) {
            return;
        }

        Date endDate = pledgeBill.getDate("enddate");
        if (EmptyUtil.isEmpty(endDate)) {
            return;
        }
        // compareTo returns 0 for identical dates and that reports too, so the end date must be
        // strictly later.
        if (endDate.compareTo(beginDate) <= 0) {
            addErrorMessage(entity,
                    ResManager.loadKDString("“开始日期”应早于“结束日期”。", "PledgeBillSaveValidator_0", "tmc-gm-business"));

        }
    }

    private void validateInitialAppraisedValue(ExtendedDataEntity entity) {
        DynamicObject pledgeBill = entity.getDataEntity();
        BigDecimal initialAppraisedValue = pledgeBill.getBigDecimal("initialappraisedvalue");
        if (EmptyUtil.isEmpty(initialAppraisedValue)) {
            return;
        }

        // Only strictly negative values report; zero and an empty value pass, e.g. -0.01 reports
        // while 0 does not. The two value checks below follow the same rule.
        if (initialAppraisedValue.compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(entity,
                    ResManager.loadKDString("“最初评估价值”应大于0。", "PledgeBillSaveValidator_1",
                            "tmc-gm-business"));
        }
    }

    private void validateCurrentAppraisedValue(ExtendedDataEntity entity) {
        DynamicObject pledgeBill = entity.getDataEntity();
        BigDecimal currentAppraisedValue = pledgeBill.getBigDecimal("currentappraisedvalue");
        if (EmptyUtil.isEmpty(currentAppraisedValue)) {
            return;
        }

        if (currentAppraisedValue.compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(entity,
                    ResManager.loadKDString("“当前评估价值”应大于0。", "PledgeBillSaveValidator_2",
                            "tmc-gm-business"));
        }
    }

    private void validateOriginalValue(ExtendedDataEntity entity) {
        DynamicObject pledgeBill = entity.getDataEntity();
        BigDecimal originalValue = pledgeBill.getBigDecimal("originalvalue");
        if (EmptyUtil.isEmpty(originalValue)) {
            return;
        }

        if (originalValue.compareTo(BigDecimal.ZERO) < 0) {
            addErrorMessage(entity,
                    ResManager.loadKDString("“原值”应大于0。", "PledgeBillSaveValidator_3",
                            "tmc-gm-business"));
        }
    }
}
