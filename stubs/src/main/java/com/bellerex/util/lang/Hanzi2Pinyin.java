// Stand-in for the maker's framework class of the same name: pinyin initials, through hutool's PinyinUtil.
package com.bellerex.util.lang;

import cn.hutool.extra.pinyin.PinyinUtil;

public class Hanzi2Pinyin {

    /**
     * @return the lower-case pinyin initial of each Chinese character, other characters kept; null for null
     */
    public static String getAttributeName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder initials = new StringBuilder();
        for (char c : name.toCharArray()) {
            initials.append(PinyinUtil.isChinese(c) ? PinyinUtil.getFirstLetter(c) : c);
        }
        return initials.toString();
    }
}
