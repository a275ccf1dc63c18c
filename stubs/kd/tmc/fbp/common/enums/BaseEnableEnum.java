// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1", "可用"),
    DISABLE("0", "禁用");

    private final String value;
    private final String name;

    BaseEnableEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
