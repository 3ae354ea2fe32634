// Stand-in for the maker's framework class of the same name: decodes values RSA-encrypted with the public key.
package com.bellerex.core.KeyPair;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class KeyPairFactory {
    private final RSA rsa;

    public KeyPairFactory(@Value("${pp.rsa-private-key}") String privateKey) {
        rsa = new RSA("RSA/ECB/PKCS1Padding", privateKey, null);
    }

    /**
     * @param base64 value encrypted with the public key, PKCS#1 v1.5 padding, base64
     * @return the plain text
     */
    public String keyPairDecode(String base64) {
        return rsa.decryptStr(base64, KeyType.PrivateKey);
    }
}
