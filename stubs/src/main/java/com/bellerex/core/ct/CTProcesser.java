// Stand-in for the maker's framework class of the same name: turns page search and order conditions into SQL.
package com.bellerex.core.ct;

import com.bellerex.util.lang.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.util.HtmlUtils;

public class CTProcesser {
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)?");
    private static final List<String> OPERATORS = Arrays.asList("=", "<>", ">", "<", ">=", "<=", "like");
    private static final Pattern ORDER = Pattern.compile(
            "\\s*[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)?(\\s+(asc|desc))?\\s*(,\\s*[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)?(\\s+(asc|desc))?\\s*)*",
            Pattern.CASE_INSENSITIVE);

    /**
     * @param searchCondition HTML-escaped JSON array of {"searchPro": column, "operator": op, "value": value}
     * @param initialWhere    condition put first, may be blank
     * @param params          values of the placeholders in initialWhere
     * @return " where " + initialWhere and the parsed conditions joined by "and", or "" when there is none;
     * the params followed by the values of the parsed conditions
     */
    public static WhereStatementWrapper parseWhere2Wrapper(String searchCondition, String initialWhere, Object... params) {
        List<String> conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>(Arrays.asList(params));
        if (StringUtil.isNotBlank(initialWhere)) {
            conditions.add(initialWhere.trim());
        }
        if (StringUtil.isNotBlank(searchCondition)) {
            JSONArray array = new JSONArray(HtmlUtils.htmlUnescape(searchCondition));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String column = item.getString("searchPro");
                String operator = item.getString("operator").trim().toLowerCase();
                if (!COLUMN.matcher(column).matches() || !OPERATORS.contains(operator)) {
                    throw new IllegalArgumentException("Refused search condition: " + item);
                }
                Object value = item.isNull("value") ? null : item.get("value");
                conditions.add(column + " " + operator + " ?");
                values.add("like".equals(operator) ? "%" + value + "%" : value);
            }
        }
        String statement = conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
        return new WhereStatementWrapper(statement, values.toArray());
    }

    /**
     * @return " order by " + orderCondition when it is a plain list of "column [asc|desc]", else " order by " + initialOrder
     */
    public static String rewriteOrderStr(String orderCondition, String initialOrder) {
        String order = StringUtil.isNotBlank(orderCondition) && ORDER.matcher(orderCondition).matches() ? orderCondition : initialOrder;
        return StringUtil.isBlank(order) ? "" : " order by " + order.trim();
    }
}
