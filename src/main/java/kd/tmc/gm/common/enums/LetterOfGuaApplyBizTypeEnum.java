/*
 * Business types of a letter-of-guarantee apply, opening or change, with static tests of a stored
 * type code.
 */
package kd.tmc.gm.common.enums;

public enum LetterOfGuaApplyBizTypeEnum {
    OPEN("open", "开立"),
    CHANGE("change", "变更");

    private final String value;
    private final String name;

    LetterOfGuaApplyBizTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The comparison starts from the constant, so a null code gives false.
     */
    public static boolean isOpenLetter(String value) {
        return OPEN.getValue().equals(value);
    }

    public static boolean isChangeLetter(String value) {
        return CHANGE.getValue().equals(value);
    }
}
