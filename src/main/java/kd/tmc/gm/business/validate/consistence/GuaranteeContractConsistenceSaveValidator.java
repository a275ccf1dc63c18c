/*
 * Validates guarantee contracts by running the four shared per-bill checks on each entity, with no
 * contract-link check.
 */
package kd.tmc.gm.business.validate.consistence;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * 担保合约数据一致性校验
 */
public class GuaranteeContractConsistenceSaveValidator extends ConsistenceSaveValidator {

    @Override
    public List<String> getSelector() {
        // Adds names the parent list already holds, so some field names appear twice in the
        // returned list.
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
     * Unlike the application validator, it ends after the per-bill loop with no cross-bill query.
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
    }
}
