/*
 * Holds DSA key components and builds JCA key objects from them with a KeyFactory from the named
 * provider. buildKeys needs the prime, subprime and generator, plus at least one of the public or
 * private values. When only the private value is given, it derives the public value as
 * generator^private mod prime. For example, prime 23, generator 5 and private 6 give public 8. Any
 * failure raises CryptoException 280.
 */
package PrilaTix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class KeyBaseDsa extends KeyBase {

    protected BigInteger privateValue = null;
    protected BigInteger prime = null;
    protected BigInteger subprime = null;
    protected BigInteger generator = null;
    protected BigInteger publicValue = null;

    protected KeyBaseDsa() {
        keyType = 2;
    }

    protected void buildKeys(String providerName) {
        if(prime == null || subprime == null || generator == null) {
            throw new CryptoException(280, "DSA key data is missing one or more parameters.");
        }
        
        if(publicValue == null && privateValue == null) {
            throw new CryptoException(280, "DSA key data contained no public or private values.");
        }

        // Derives the public value from the private one, so a public key can always be built.
        if(publicValue == null) publicValue = generator.modPow(privateValue, prime);
        
        try {
            KeyFactory dsaKeys = getKeyFactory("DSA",providerName);
            // publicValue is non-null by now, so a public key is always produced. A private key is
            // made only when the private value was supplied.
            if(publicValue != null) publicKey = dsaKeys.generatePublic(new DSAPublicKeySpec(publicValue,prime,subprime,generator));
            if(privateValue != null) privateKey = dsaKeys.generatePrivate(new DSAPrivateKeySpec(privateValue,prime,subprime,generator));
        } catch(Exception exception) {
            throw new CryptoException(280, "Could not validate DSA key data.");
        }
    }

}
