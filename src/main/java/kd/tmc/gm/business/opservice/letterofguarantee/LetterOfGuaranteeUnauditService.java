/*
 * Reverses the audit of guarantee letters. First, receive letters generated from these letters
 * that are still in saved status are deleted. Each letter then goes back to registering status,
 * and a letter whose beneficiary type equals the BOSORG value has genreceiveletter turned off.
 * Finally, the guarantee-balance occupation is cancelled by letter id, and the helper turns the
 * credit limit back into a pre-use hold.
 */
package kd.tmc.gm.business.opservice.letterofguarantee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.BizStatusEnum;
import kd.tmc.gm.common.helper.LetterOfGuaranteeHelper;

public class LetterOfGuaranteeUnauditService extends AbstractTmcBizOppService {
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("creditlimit");
        sl.add("currency");
        sl.add("genreceiveletter");
        sl.add("beneficiarytype");
        sl.add("bizdate");
        return sl;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collects the primary keys of the whole batch so a single query finds all of their
        // receive letters.
        List<Object> idList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter rlQFilter = new QFilter("sourcebillid", "in", idList);
        rlQFilter.and(new QFilter("sourcebilltype", "=", "gm_letterofguarantee"));
        // Restricting the query to saved status leaves alone any receive letter that has moved
        // past that status.
        rlQFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        DynamicObjectCollection rlDOs = QueryServiceHelper.query("gm_receiveletter", "id", rlQFilter.toArray());
        // 删除由保函生成的暂存收函
        if (EmptyUtil.isNoEmpty(rlDOs)) {
            // Runs only when the query found rows, and deletes them through the standard delete
            // operation with default options.
            TmcOperateServiceHelper.execOperate("delete", "gm_receiveletter",
                    rlDOs.stream().map(d -> d.get("id")).toArray(), OperateOption.create());
        }

        for (DynamicObject letter : dataEntities) {
            letter.set("bizstatus", BizStatusEnum.REGISTERING.getValue());
            String beneficiaryType = letter.getString("beneficiarytype");
            if (OppUnitTypeEnum.BOSORG.getValue().equals(beneficiaryType)) {
                letter.set("genreceiveletter", false);
            }
        }

        this.cancelGuaranteeUse(dataEntities);
        LetterOfGuaranteeHelper.change2PreUseCreditLimt(dataEntities);
    }

    private void cancelGuaranteeUse(DynamicObject[] dataEntities) {
        // Cancellation is keyed only by letter id, unlike the claim and cancel services, which
        // send amounts.
        List<Long> bizIds = new ArrayList<>(dataEntities.length);

        for (DynamicObject letter : dataEntities) {
            bizIds.add(letter.getLong("id"));
        }

        GuaranteeUseHelper.cancelGuaranteeUse(bizIds);
    }
}
