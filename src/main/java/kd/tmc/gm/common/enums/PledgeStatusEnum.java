/*
 * Holds only the cancelled status code of a pledge bill, read through getValue.
 */
package kd.tmc.gm.common.enums;

public enum PledgeStatusEnum {
    CACELPLEDGE("cancelpledge", "已注销");

    private final String value;
    private final String name;

    PledgeStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
