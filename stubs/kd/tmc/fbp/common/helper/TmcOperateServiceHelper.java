// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.OperationRunner;

public class TmcOperateServiceHelper {

    /** Runs an operation on bills or on bill ids, as the host runs it. */
    public static void execOperate(String operationKey, String entityName, Object[] billsOrIds, OperateOption option) {
        OperationRunner.run(entityName, operationKey, billsOrIds, new HashMap<>());
    }
}
