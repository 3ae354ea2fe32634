// Stand-in for the maker's framework interface of the same name: a one-way password encoding.
package com.bellerex.util.security;

public interface ISecurity {

    String encryption(String str);
}
