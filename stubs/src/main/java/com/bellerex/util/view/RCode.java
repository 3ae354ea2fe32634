// Stand-in for the maker's framework enum of the same name: error codes of a response.
package com.bellerex.util.view;

import lombok.Getter;

@Getter
public enum RCode {
    AUTH_EXCEPTION(401, "认证失败");

    private final int code;
    private final String msg;

    RCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
