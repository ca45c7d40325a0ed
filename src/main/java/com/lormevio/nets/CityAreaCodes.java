/*
 * Checks whether a code string equals one of four fixed area codes held in a static array; null or
 * unmatched input returns false.
 */
package com.lormevio.nets;

/**
 * 城市区号集合
 */
public class CityAreaCodes {
    private static final String[] cityCodes = {"021", "0571", "010", "0755"};

    /**
     * 是否为指定的城市区号
     */
    public static boolean isMajorCityCode(String cityCode) {
        boolean isAreaCode = false;
        for (String item : cityCodes) {
            if (item.equals(cityCode)) {
                isAreaCode = true;
                break;
            }
        }
        return isAreaCode;
    }

}
