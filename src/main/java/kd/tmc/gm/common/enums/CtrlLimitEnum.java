/*
 * Codes for the two sides a quota can limit, the guaranteed party or the guarantor; getValue
 * returns the stored code.
 */
package kd.tmc.gm.common.enums;

public enum CtrlLimitEnum {
    GUARANTEED_ORG("guaranteedorg", "被担保人"),
    GUARANTEE_ORG("guaranteeorg", "担保人");

    private final String value;
    private final String name;

    CtrlLimitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
