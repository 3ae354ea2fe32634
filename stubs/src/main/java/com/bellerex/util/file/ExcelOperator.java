// Stand-in for the maker's framework class of the same name: an .xls sheet from row maps, through hutool's ExcelUtil.
package com.bellerex.util.file;

import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import java.util.List;
import java.util.Map;

public class ExcelOperator {

    /**
     * @param rows   row maps
     * @param header "label;;type" to row key; only these columns are written, in the map's order, under the labels
     * @return an .xls writer holding the sheet
     */
    public static ExcelWriter createExcel(List rows, Map<String, String> header) {
        ExcelWriter writer = ExcelUtil.getWriter(false);
        header.forEach((label, key) -> writer.addHeaderAlias(key, label.split(";;")[0]));
        writer.setOnlyAlias(true);
        writer.write(rows, true);
        return writer;
    }
}
