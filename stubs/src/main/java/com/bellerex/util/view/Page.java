// Stand-in for the maker's framework class of the same name: a page request, bound from request parameters, and its result.
package com.bellerex.util.view;

import java.util.List;

import lombok.Data;

@Data
public class Page {
    /** 1-based page number. */
    public int page = 1;
    public int pageSize = 10;
    /** HTML-escaped JSON array of search conditions, empty when none is sent; services replace it with the where clause. */
    public String searchCondition = "";
    /** "column [asc|desc], ..."; services replace it with the order clause. */
    public String orderCondition;
    /** Number of rows matching, filled by services. */
    public int total;
    /** Rows of this page, filled by services. */
    public List data;
}
