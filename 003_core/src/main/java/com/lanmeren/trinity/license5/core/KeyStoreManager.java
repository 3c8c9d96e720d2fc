/*
 * Loads RSA keys from keystores and uses them to encrypt and decrypt strings, with hex helpers for
 * carrying ciphertext as text. Keystores come either from classpath resources beside this class or
 * from files on disk, and every path goes through the InputStream loadKeyStore and then
 * getPrivateKey or getPublicKey. Load failures are printed and become null, while cipher failures
 * propagate as exceptions.
 */
package com.lanmeren.trinity.license5.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyStoreManager {
    /**
     * A bare algorithm name lets the provider pick its default mode and padding, and both
     * directions use the same value so they stay compatible.
     */
    public static final String RSA = "RSA";
    
    /**
     * Reads a keystore of the JVM's default type from a filesystem path; each failure is printed
     * and reported as null rather than thrown, so callers must check the result.
     */
    public KeyStore loadKeyStore(String keyStoreName, String password) {
        char[] passwordChar = password.toCharArray();

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = new FileInputStream(keyStoreName);
            keyStore.load(fis, passwordChar);
            fis.close();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return keyStore;
    }

    /**
     * Same as the path variant but reads from a caller-supplied stream, which this method closes
     * on success, so the caller hands the stream over. With a null stream, load creates an empty
     * store, close then throws, and the method returns null.
     */
    public KeyStore loadKeyStore(InputStream fis, String password) {
        char[] passwordChar = password.toCharArray();

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(fis, passwordChar);
            fis.close();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return keyStore;
    }
    
    public PrivateKey getPrivateKey51(String password) {
    	// The resource name resolves relative to this class's package; if it is absent, in is null
    	// and loadKeyStore returns null as traced there.
    	InputStream in = getClass().getResourceAsStream("PrivateKey5-1.keystore");
        KeyStore privateKS;
		try {
			privateKS = this.loadKeyStore(in, password);
			if(privateKS ==null)
				return null;
			// The same password unlocks both the store and the key entry under alias "lanmeren".
			return this.getPrivateKey(privateKS, "lanmeren", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
        return null;
    }

    public PublicKey getPublicKey51(String password) {
    	InputStream in = getClass().getResourceAsStream("PublicKey5-1.keystore");
    	  KeyStore publicKS;
		try {
			publicKS = this.loadKeyStore(in, password);
			if(publicKS ==null)
				return null;
			// The public key comes from the certificate stored under the alias, so no key password
			// is needed here.
			return  this.getPublicKey(publicKS, "lanmeren");
		} catch (Exception e) {
			e.printStackTrace();
		} 
      
        return null;
    }
    
    public PrivateKey getPrivateKey52(String password) {
    	InputStream in = getClass().getResourceAsStream("PrivateKey5-2.keystore");
        KeyStore privateKS;
		try {
			privateKS = this.loadKeyStore(in, password);
			if(privateKS ==null)
				return null;
			return this.getPrivateKey(privateKS, "lanmeren", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
        return null;
    }

    public PublicKey getPublicKey52(String password) {
    	InputStream in = getClass().getResourceAsStream("PublicKey5-2.keystore");
    	  KeyStore publicKS;
		try {
			publicKS = this.loadKeyStore(in, password);
			if(publicKS ==null)
				return null;
			return  this.getPublicKey(publicKS, "lanmeren");
		} catch (Exception e) {
			e.printStackTrace();
		} 
      
        return null;
    }

    /**
     * The password unlocks the entry, not the store; a wrong password or an unsupported algorithm
     * yields null silently, while a store error is also printed. The cast requires the alias to
     * hold a private key entry.
     */
    public PrivateKey getPrivateKey(KeyStore keystore, String alias, String password) {
        PrivateKey privateKey = null;
        char[] passwordChar = password.toCharArray();

        try {
            privateKey = (PrivateKey) keystore.getKey(alias, passwordChar);
        } catch (UnrecoverableKeyException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }

        return privateKey;
    }

    /**
     * Takes the key from the certificate under the alias; store errors are printed and give null.
     */
    public PublicKey getPublicKey(KeyStore keystore, String alias) {
        PublicKey publicKey = null;
        Certificate cetr = null;

        try {
            cetr = keystore.getCertificate(alias);
            publicKey = cetr.getPublicKey();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }

        return publicKey;
    }

    public byte[] encryptRsa(String strToEncrypt, Key key) {
        byte[] cipherText = null;

        try {
            final Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The text becomes bytes in the platform default charset, the same one decryptRsa uses
            // to rebuild the string, and it must fit in one RSA block for the key size or doFinal
            // fails.
            cipherText = cipher.doFinal(strToEncrypt.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // sneakyThrow lets checked cipher exceptions leave undeclared; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }

        return cipherText;
    }

    public String decryptRsa(byte[] dataToDecrypt, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decryptedText = null;
        try {
            final Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedText = cipher.doFinal(dataToDecrypt);
        } catch (Exception e) {
            e.printStackTrace();
            // Precise rethrow: only the declared checked exceptions can arise in the try block, so
            // rethrowing the caught Exception still compiles.
            throw e;
        }
        return new String(decryptedText);
    }

    /**
     * Takes ciphertext as the hex text that toHex makes from encryptRsa output, decodes it and
     * decrypts; failures propagate unchecked.
     */
    public String decryptRsa(String dataToDecrypt, Key key) {
        String ret = null;

        try {
        	byte[] data = this.fromHex(dataToDecrypt);
            final Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedText = cipher.doFinal(data);
            ret = new String(decryptedText);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        
        return ret;

    }

    public String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // Masking drops sign extension, so byte -1 becomes 255 and prints as ff, two lowercase
            // digits per byte.
            formatter.format("%02x", b & 0xff);
        }

        return sb.toString();
    }

    /**
     * The hex length must be even: for "abc" the array has one slot and the second pass reads past
     * the end. For example "0aff" gives bytes 10 and -1 (255 cast to byte).
     */
    public byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
    
    public PrivateKey getPrivateKeyFromFile(String password) {
    	 // Looks first in ../cfg relative to the working directory, then in the working directory
    	 // itself, and returns null if neither file exists.
    	 String privateKeyStoreName = "../cfg/privateKeys.store";
    	 File file = new File(privateKeyStoreName);
    	 if(!file.exists()) {
    		 file = new File("privateKeys.store");
    	 }
    	 if(!file.exists()) {
    		 return null;
    	 }   
         KeyStore privateKS;	        
 		try {
 			FileInputStream fis = new FileInputStream(file);
 			privateKS = this.loadKeyStore(fis, password);
 			if(privateKS ==null)
 				return null;
 			// Unlike the bundled stores, these files use the aliases trinityprivatekey and
 			// trinitypubliccert, and the store password doubles as the key password.
 			return this.getPrivateKey(privateKS, "trinityprivatekey", password);
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	
         return null;
     }

     public PublicKey getPublicKeyFromFile(String password) {
    	 String publicKeyStoreName = "../cfg/publicKeys.store";
    	 File file = new File(publicKeyStoreName);
    	 if(!file.exists()) {
    		 file = new File("publicKeys.store");
    	 }
    	 if(!file.exists()) {
    		 return null;
    	 } 
    	  KeyStore publicKS;
		try {
			FileInputStream fis = new FileInputStream(file);
			publicKS = this.loadKeyStore(fis, password);
			if(publicKS ==null)
				return null;
			return  this.getPublicKey(publicKS, "trinitypubliccert");
		} catch (Exception e) {
			e.printStackTrace();
		} 
      
        return null;
    }

    /**
     * Loads all four bundled keys and discards them, so a failure shows only as a printed stack
     * trace.
     */
    public static void main(String[] args) {
        KeyStoreManager mgr = new KeyStoreManager();
        
        mgr.getPrivateKey51("KEYSTORE_PASSWORD");
        mgr.getPrivateKey52("KEYSTORE_PASSWORD");
        mgr.getPublicKey51("KEYSTORE_PASSWORD");
        mgr.getPublicKey52("KEYSTORE_PASSWORD");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased, so any Throwable
        // passes through unchanged.
        throw (T) thrown;
    }
}
