// Stand-in for the maker's framework class of the same name: the current time as text, through hutool's DateUtil.
package com.bellerex.util.date;

import java.util.Date;

public class DateUtil {

    /**
     * @return now, formatted with the pattern
     */
    public static String format(String pattern) {
        return cn.hutool.core.date.DateUtil.format(new Date(), pattern);
    }
}
