/*
 * Un-closes guarantee contracts that passed GuaranteeContractUnCloseValidator: each goes back to
 * the business status it had before it was closed, and its close user and time are cleared. The
 * host saves the contracts after this service.
 */
package kd.tmc.gm.business.opservice.guaranteecontract;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * description: 担保合同反关闭服务
 */
public class GuaranteeContractUnCloseService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sl = super.getSelector();
        sl.add("bizstatus");
        sl.add("oldbizstatus");
        sl.add("closeuser");
        sl.add("closetime");
        return sl;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject contract : dataEntities) {
            contract.set("bizstatus", contract.getString("oldbizstatus"));// 恢复关闭前的业务状态
            contract.set("closeuser", null);// 关闭人
            contract.set("closetime", null);// 关闭时间
        }
    }
}
