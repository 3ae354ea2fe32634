// Stand-in for the maker's framework class of the same name: MD5 hex, through hutool's SecureUtil.
package com.bellerex.util.security;

import cn.hutool.crypto.SecureUtil;

public class MD5Util implements ISecurity {

    /**
     * @return the lower-case MD5 hex of str
     */
    @Override
    public String encryption(String str) {
        return getCrypt(str);
    }

    /**
     * @return the lower-case MD5 hex of str
     */
    public static String getCrypt(String str) {
        return SecureUtil.md5(str);
    }
}
