/*
 * Entity ids of the two bills a quota use can come from, the guarantee apply and the guarantee
 * contract; getValue returns the id.
 */
package kd.tmc.gm.common.enums;

public enum GmSourceBillTypeEnum {
    GUARANTEE_APPLY("gm_guaranteeapply", "担保申请"),
    GUARANTEE_CONTRACT("gm_guaranteecontract", "担保合同");

    private final String value;
    private final String name;

    GmSourceBillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
