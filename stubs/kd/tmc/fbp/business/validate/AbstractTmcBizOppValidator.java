// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/** A validator: an error message stops its bill, a warning does not. */
public abstract class AbstractTmcBizOppValidator {
    private final List<String> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        failed.add(dataEntity);
        messages.add(dataEntity.getDataEntity().getString("billno") + ": error: " + message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(dataEntity.getDataEntity().getString("billno") + ": warning: " + message);
    }

    /** Each message with the bill number it belongs to. */
    public List<String> getMessages() {
        return messages;
    }

    public boolean hasError(ExtendedDataEntity dataEntity) {
        return failed.contains(dataEntity);
    }
}
