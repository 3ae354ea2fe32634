// Stand-in for the maker's framework enum of the same name: kinds of failed sign-in logged for a client.
package com.bellerex.util.core;

public enum AuthenticationType {
    PASSWORDEXCEPTION
}
