/*
 * Maps guarantor and guaranteed-party type codes to the base-data entity their org is picked from;
 * GuaranteeHelper uses getFormId to decide whether a typed name must be looked up.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保人/被担保人类型：值与其基础资料（formId），“其他”无基础资料
 */
public enum GuaranteeTypeEnum {
    ORG("bos_org", "本组织", "bos_org"),
    TMCORG("tmc_org", "内部单位", "bos_org"),
    OTHER("other", "其他", null);

    private final String value;
    private final String name;
    private final String formId;

    GuaranteeTypeEnum(String value, String name, String formId) {
        this.value = value;
        this.name = name;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    /** The base-data entity of the type, null for OTHER or an unknown type. */
    public static String getFormId(String value) {
        // type.value.equals(value) keeps a null argument from throwing; a null simply matches no
        // constant.
        for (GuaranteeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.formId;
            }
        }
        return null;
    }
}
