// Stand-in for the maker's framework class of the same name: string checks, through hutool's StrUtil.
package com.bellerex.util.lang;

import cn.hutool.core.util.StrUtil;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return StrUtil.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StrUtil.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        return StrUtil.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StrUtil.isNotBlank(str);
    }
}
