// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/** An operation service: the fields it needs loaded, and its work on the bills that passed. */
public abstract class AbstractTmcBizOppService {
    /** The operation's name=value arguments. */
    protected Map<String, Object> operationVariable = new HashMap<>();

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void setOperationVariable(Map<String, Object> operationVariable) {
        this.operationVariable = operationVariable;
    }
}
