// Replacement of the base module (kd.tmc.fbp): a small working version written from its callers.
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {
    BOSORG("bos_org", "组织");

    private final String value;
    private final String name;

    OppUnitTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
