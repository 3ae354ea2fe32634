// Stand-in for the maker's framework class of the same name: the JSON answer of a REST handler.
package com.bellerex.util.view;

import lombok.Getter;

@Getter
public class R {
    private final int code;
    private final String msg;
    private final Object data;

    private R(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static R SUCCESS() {
        return SUCCESS(null);
    }

    public static R SUCCESS(Object data) {
        return new R(200, "成功", data);
    }

    public static R ERROR() {
        return ERROR(500, "失败");
    }

    public static R ERROR(RCode rCode) {
        return ERROR(rCode.getCode(), rCode.getMsg());
    }

    public static R ERROR(int code, String msg) {
        return new R(code, msg, null);
    }
}
