/*
 * Before save, runs the inherited validateStartDate on every entity, after adding startdate and
 * expiredate to the parent's field selector so that check can read them.
 */
package kd.tmc.gm.business.validate.consistence;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * 保存校验器：
 * 
 * @description: 继承保存校验器
 */
public class ReceiveLetterConsistenceSaveValidator extends ConsistenceSaveValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("startdate");
        selector.add("expiredate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            validateStartDate(entity);
        }

    }

}
