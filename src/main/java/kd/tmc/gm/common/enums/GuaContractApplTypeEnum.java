/*
 * Apply types of a guarantee contract apply, new or change, with static helpers that test a stored
 * applytype code.
 */
package kd.tmc.gm.common.enums;

public enum GuaContractApplTypeEnum {
    ADD("add", "新增申请"),
    CHANGE("change", "变更申请");

    private final String value;
    private final String name;

    GuaContractApplTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The comparison starts from the constant, so a null code gives false instead of throwing.
     */
    public static boolean isAddApply(String value) {
        return ADD.getValue().equals(value);
    }

    public static boolean isChangeApply(String value) {
        return CHANGE.getValue().equals(value);
    }
}
