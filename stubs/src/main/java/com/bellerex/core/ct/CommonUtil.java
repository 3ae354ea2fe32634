// Stand-in for the maker's framework class of the same name: SQL building helpers.
package com.bellerex.core.ct;

import java.util.Collections;

public class CommonUtil {

    /**
     * @param count number of placeholders
     * @return "?,?,...,?" with count marks, for an IN list
     */
    public static String getSqlStr(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
