/*
 * Business statuses of guarantee bills, each a stored code paired with a display name; only the
 * code can be read, through getValue.
 */
package kd.tmc.gm.common.enums;

public enum BizStatusEnum {
    REGISTERING("registering", "登记中"),
    CHANGING("changing", "变更中"),
    CLAIMED("claimed", "已赔付"),
    CANCELLED("cancelled", "已注销");

    private final String value;
    private final String name;

    BizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
