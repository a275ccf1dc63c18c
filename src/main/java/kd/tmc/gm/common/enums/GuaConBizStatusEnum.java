/*
 * Business statuses of a guarantee contract, each a stored code with a display name; getValue
 * gives the code kept in bizstatus.
 */
package kd.tmc.gm.common.enums;

public enum GuaConBizStatusEnum {
    DOING("doing", "履行中"),
    REGISTED("registed", "已登记"),
    CHANGING("changing", "变更中"),
    CLOSED("closed", "已关闭");

    private final String value;
    private final String name;

    GuaConBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
