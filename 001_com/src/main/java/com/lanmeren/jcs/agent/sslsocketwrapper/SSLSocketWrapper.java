/*
 * Builds TLS client sockets and TLS server sockets whose enabled protocols and cipher suites come
 * from configuration properties. Each socket factory method first builds a fresh SSLContext
 * through initSSLContext, then applies the configured protocols and cipher suites to the socket it
 * creates. Clients get a context without local keys, and servers get one whose key managers are
 * loaded from the keystore fields. In both cases the peer chain is judged by the nested
 * TrustSelfSignedManager. The nested Crypto helper turns a hex-encoded AES-encrypted keystore
 * password back into plain text for setKeystoreWithEncryptedPass.
 */
package com.lanmeren.jcs.agent.sslsocketwrapper;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class SSLSocketWrapper {

	/**
	 * The entries are split on commas with no trimming, so "TLSv1.2, TLSv1.3" would yield "
	 * TLSv1.3". The socket setters later reject that name with IllegalArgumentException, so the
	 * property must list names without spaces.
	 */
	private String[] protocols = PropertyReader.getProperty("AGENT_SSL_ENABLE_PROTOCOLS").split(",");
	private String[] cipher_suites = PropertyReader.getProperty("AGENT_SSL_CIPHER_SUITES").split(",");
	// load keystore parameters
	private String keystoreType = PropertyReader.getProperty("AGENT_SSL_KEYSTORE_TYPE");
	private String keystoreFile = PropertyReader.getProperty("AGENT_SSL_KEYSTORE_FILEPATH");
	private String keystorePass = PropertyReader.getProperty("AGENT_SSL_KEYSTORE_PSW");
	/**
	 * This flag gates the console dumps in both initSSLContext variants, apart from the
	 * enabled-cipher listing, which always prints. The debug argument of initSSLContext does not
	 * change it.
	 */
	private boolean bDebug = true;

	public void setDebug(boolean b) {
		bDebug = b;
	}

	public void setKeystore(String ksFile, String ksPass) {
		keystoreFile = ksFile;
		keystorePass = ksPass;
	}
	
	/**
	 * ksPass must be the uppercase hex text that Crypto.encrypt produces under the same key. Any
	 * decryption failure makes Crypto.decrypt return "", so the bad password only shows up later,
	 * when initSSLContext loads the keystore.
	 */
	public void setKeystoreWithEncryptedPass(String ksFile, String ksPass) {
		keystoreFile = ksFile;
		keystorePass = Crypto.decrypt(ksPass, "trinity");
	}

	/**
	 * Returns "" when the local host cannot be resolved; the exception is only printed.
	 */
	public String getLocalIP() {
		String ip = "";
		try {
			InetAddress iaLocal = InetAddress.getLocalHost();
			ip = iaLocal.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ip;
	}

	public SSLContext initSSLContext(String protocol) throws Exception
	{
		return initSSLContext(protocol, false);
		
	}
	
	/**
	 * Used for client contexts. No key managers are given, so null for them and for the random
	 * source falls back to the provider defaults, and peers are checked only by
	 * TrustSelfSignedManager. The debug argument goes to that manager, while the context dumps
	 * follow the bDebug field.
	 */
	public SSLContext initSSLContext(String protocol, boolean debug) throws Exception {
		
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance(protocol);

		if (bDebug) {
			System.out.println("\nSSLContext class: " + sc.getClass());
			System.out.println("   Protocol: " + sc.getProtocol());
			System.out.println("   Provider: " + sc.getProvider());
		}

		TrustManager[] trustSelfSignedManagers = new TrustManager[]{new TrustSelfSignedManager(debug)};
		
		sc.init(null, trustSelfSignedManagers, null);
		
        return sc;
		
	}
	
	public SSLContext initSSLContext(String protocol, String keystoreFile, String keystorePass) throws Exception
	{
		return initSSLContext(protocol, keystoreFile, keystorePass, false);
	}
	
	/**
	 * Used for server contexts. The keystore is loaded with keystorePass, and the same password
	 * unlocks its private keys in the KeyManagerFactory. Both must match, or load or init throws.
	 */
	public SSLContext initSSLContext(String protocol, String keystoreFile, String keystorePass, boolean debug) throws Exception
	{
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance(protocol);

		if (bDebug) {
			System.out.println("\nSSLContext class: " + sc.getClass());
			System.out.println("   Protocol: " + sc.getProtocol());
			System.out.println("   Provider: " + sc.getProvider());
		}

		KeyStore ks = KeyStore.getInstance(keystoreType);

		try (FileInputStream fis = new FileInputStream(keystoreFile)) {
			ks.load(fis,
					keystorePass.toCharArray());
		}

		if (bDebug) {
			System.out.println("\nKeyStore class: " + ks.getClass());
			System.out.println("   Type: " + ks.getType());
			System.out.println("   Provider: " + ks.getProvider());
			System.out.println("   Size: " + ks.size());
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, keystorePass.toCharArray());
		
		KeyManager[] kmList = kmf.getKeyManagers();

		if (bDebug) {
			// Indexing element 0 relies on the factory returning at least one key manager.
			System.out.println("\nKeyManager class: " + kmList[0].getClass());
			System.out.println("   # of key manager: " + kmList.length);
		}

		// These keystore-based trust managers are only built and printed; sc.init below receives a
		// TrustSelfSignedManager instead.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(ks);

		TrustManager[] trustManagers = tmf.getTrustManagers();

		if (bDebug) {
			System.out.println("\nTrustManager class: " + trustManagers[0].getClass());
			System.out.println("   # of trust manager: " + trustManagers.length);
			System.out.println();
		}

		TrustManager[] trustSelfSignedManagers = new TrustManager[]{new TrustSelfSignedManager()};
		
		sc.init(kmList, trustSelfSignedManagers, null);

		// The engine is created only to report the context's default cipher suites and protocols.
		// These are not the configured protocols and cipher_suites, which each factory method
		// applies to its own socket afterwards.
		SSLEngine sg = sc.createSSLEngine();
		String enabledCiphers[] = sg.getEnabledCipherSuites();
		System.out.println(" Local EnabledCiphers: ");
		for (String cippher : enabledCiphers) {
			System.out.println(cippher);
		}
		
		JCSLog.info(SSLSocketWrapper.class, " Local EnabledCiphers: " + Arrays.toString(enabledCiphers));
		
		String enabledProtocols[] = sg.getEnabledProtocols();
		System.out.println(" Local Protocols: " + Arrays.toString(enabledProtocols));
		JCSLog.info(SSLSocketWrapper.class, Arrays.toString(enabledProtocols));

		return sc;
	}

	/**
	 * The one-argument createSocket call connects right away. The configured protocols and suites
	 * must be set before startHandshake, because the handshake negotiates from them. Any failure
	 * in setup or handshake closes the socket before rethrowing, so the caller only ever receives
	 * a handshaken socket.
	 */
	public SSLSocket getSSLSocket(String ip, int port, boolean debug) throws IOException {
		SSLSocket socket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", debug);
		} catch (Exception e) {
			throw new IOException(e);
		}

		SSLSocketFactory factory = sc.getSocketFactory();
	
		socket = (SSLSocket) factory.createSocket(ip, port);

		try {
			socket.setEnabledProtocols(protocols);
			socket.setEnabledCipherSuites(cipher_suites);

			// Start the handshake manually
			socket.startHandshake();
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}

		return socket;
	}

	/**
	 * Binding to port 0 lets the system choose an ephemeral port on the given local address before
	 * connecting. The TLS socket is layered over s with autoClose true, so closing it closes s. On
	 * failure s is closed directly, because socket may not exist yet.
	 */
	public SSLSocket getSSLSocket(String ip, int port, InetAddress local, boolean debug) throws IOException {
		SSLSocket socket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", debug);
		} catch (Exception e) {
			throw new IOException(e);
		}

		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress(local, 0)); // bind any port of local host
			s.connect(new InetSocketAddress(ip, port));

			SSLSocketFactory factory = sc.getSocketFactory();

			socket = (SSLSocket) factory.createSocket(s, ip, port, true);

			socket.setEnabledProtocols(protocols);
			socket.setEnabledCipherSuites(cipher_suites);

			// Start the handshake manually
			socket.startHandshake();
		} catch (IOException | RuntimeException e) {
			s.close();
			throw e;
		}
		return socket;
	}

	/**
	 * Each server variant builds a new context from the current keystoreFile and keystorePass
	 * fields, so setKeystore must be called before these methods to take effect. The enabled
	 * protocols and suites set here are passed on to every accepted socket.
	 */
	public SSLServerSocket getSSLServerSocket(int port) throws IOException {
		SSLServerSocket serverSocket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", keystoreFile, keystorePass);
		} catch (Exception e) {
			throw new IOException(e);
		}

		SSLServerSocketFactory factory = sc.getServerSocketFactory();
		
		serverSocket = (SSLServerSocket) factory.createServerSocket(port);

		serverSocket.setEnabledProtocols(protocols);
		serverSocket.setEnabledCipherSuites(cipher_suites);

		return serverSocket;
	}

	public SSLServerSocket getSSLServerSocket(int port, int backlog) throws IOException {
		SSLServerSocket serverSocket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", keystoreFile, keystorePass);
		} catch (Exception e) {
			throw new IOException(e);
		}

		SSLServerSocketFactory factory = sc.getServerSocketFactory();
		
		serverSocket = (SSLServerSocket) factory.createServerSocket(port, backlog);

		serverSocket.setEnabledProtocols(protocols);
		serverSocket.setEnabledCipherSuites(cipher_suites);

		return serverSocket;

	}

	public SSLServerSocket getSSLServerSocket(String ip, int port) throws IOException {
		SSLServerSocket serverSocket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", keystoreFile, keystorePass);
		} catch (Exception e) {
			throw new IOException(e);
		}
		InetAddress ia = InetAddress.getByName(ip);
		SSLServerSocketFactory factory = sc.getServerSocketFactory();
		
		// The backlog is fixed at 5 in this variant, and the socket listens only on the address
		// that ip resolves to.
		serverSocket = (SSLServerSocket) factory.createServerSocket(port, 5, ia);

		serverSocket.setEnabledProtocols(protocols);
		serverSocket.setEnabledCipherSuites(cipher_suites);

		return serverSocket;

	}

	public SSLServerSocket getSSLServerSocket(String ip, int port, int backlog) throws IOException {
		SSLServerSocket serverSocket = null;
		SSLContext sc = null;

		try {
			sc = initSSLContext("TLSv1.3", keystoreFile, keystorePass);
		} catch (Exception e) {
			throw new IOException(e);
		}
		InetAddress ia = InetAddress.getByName(ip);
		SSLServerSocketFactory factory = sc.getServerSocketFactory();
	
		serverSocket = (SSLServerSocket) factory.createServerSocket(port, backlog, ia);

		serverSocket.setEnabledProtocols(protocols);
		serverSocket.setEnabledCipherSuites(cipher_suites);

		return serverSocket;

	}

	public static class TrustSelfSignedManager implements X509TrustManager {

		private boolean bDebug = false;
		/**
		 * Holds the chain from the most recent check. The same instance is reused for every
		 * handshake on its context, so each check replaces the previous chain.
		 */
		private List<X509Certificate> listAcceptedCerticate = new ArrayList<X509Certificate>();

		public TrustSelfSignedManager() {

		}

		public TrustSelfSignedManager(boolean b) {
			bDebug = b;
		}

		public void setDebug(boolean b) {
			bDebug = b;
		}

		/**
		 * Returns an empty array until a chain has been checked, and afterwards the last accepted
		 * chain.
		 */
		public X509Certificate[] getAcceptedIssuers() {

			return listAcceptedCerticate.toArray(new X509Certificate[]{});
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

			// Clearing first means a failed chain leaves only the certificates checked before the
			// failing one. Every certificate in the chain is tested, issuers included, and an
			// empty array passes with an empty list.
			listAcceptedCerticate.clear();
			for(X509Certificate c : certs) {
				checkCertificate(c);
				listAcceptedCerticate.add(c);
			}
		}

		/**
		 * Same rule as for clients: every certificate in the server's chain needs a matching
		 * subject.
		 */
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

			listAcceptedCerticate.clear();
			for(X509Certificate c : certs) {
				checkCertificate(c);
				listAcceptedCerticate.add(c);
			}
		}
		
		// Accepts only certificates whose subject DN starts with "cn=trinity"
		private void checkCertificate(X509Certificate cert) throws CertificateException
		{
			X500Principal pSubject = cert.getSubjectX500Principal();
			X500Principal pIssuer = cert.getIssuerX500Principal();

			if(bDebug) {
			System.out.println("Server certificate information:");
			System.out.println("Subject DN:" + pSubject.getName());
			System.out.println("Issuer DN:" + pIssuer.getName());
			System.out.println("Serial number:" + cert.getSerialNumber());
			System.out.println("");
			}

			// getName() returns the DN in RFC 2253 form, with the CN first when it is the last RDN
			// of the subject. For example, "CN=Trinity-Node,O=X" lowercases to
			// "cn=trinity-node,o=x" and passes, while "O=X,CN=Trinity" does not.
			if (!pSubject.getName().toLowerCase().startsWith("cn=trinity")) {
				throw new CertificateException("Untrusted Subject Certificate: " + pSubject.getName());
			}

		}
	}

	public static class Crypto {

		/**
		 * The same fixed IV serves both encrypt and decrypt, so the two stay compatible across
		 * calls.
		 */
		private static byte[] iv = "0123456789012345".getBytes();

		private static String keyfiller = "                ";

		/**
		 * Values 0 to 15 get a leading "0" so that every byte yields two digits. For example, 0x0A
		 * becomes "0a" and then "0A". Negative bytes such as -1 mask to 255 ("ff"), which already
		 * has two digits.
		 */
		private static String getHexString(byte[] bytes) {
			StringBuffer sb = new StringBuffer(bytes.length * 2);

			for (int i = 0; i < bytes.length; i++) {
				sb.append(bytes[i] >= 0 && bytes[i] < 16 ? "0" : "");
				sb.append(Integer.toHexString(0xFF & bytes[i]));
			}

			return sb.toString().toUpperCase();
		}

		public static String encrypt(String data, String key) {

			// A key shorter than 16 characters is padded with spaces: "abc" becomes "ABC" plus 13
			// spaces, 16 bytes in all for AES-128 if the default charset encodes them one byte
			// each. Longer keys are not cut. Byte lengths other than 16, 24 or 32 raise
			// InvalidKeyException, and the method then returns "".
			key = key.toUpperCase();
			if (key.length() < 16) {
				key = key + keyfiller.substring(0, 16 - key.length());
			}

			String encrypttext = "";
			try {
				SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
				AlgorithmParameterSpec algParamSpec = new IvParameterSpec(iv);

				Cipher encrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
				encrypter.init(Cipher.ENCRYPT_MODE, skeySpec, algParamSpec);

				// data.getBytes() and the key use the platform default charset, so encrypt and
				// decrypt must run with the same one.
				byte[] encryptedText = encrypter.doFinal(data.getBytes());

				encrypttext = getHexString(encryptedText);

			} catch (InvalidAlgorithmParameterException e) {

			} catch (NoSuchPaddingException e) {

			} catch (NoSuchAlgorithmException e) {

			} catch (InvalidKeyException e) {

			} catch (IllegalBlockSizeException e) {

			} catch (BadPaddingException e) {

			}

			return encrypttext;

		}

		/**
		 * Returns "" on a wrong key or corrupted input, because BadPaddingException and the other
		 * checked exceptions are swallowed. The padding of the key must match encrypt exactly.
		 */
		public static String decrypt(String data, String key) {
			key = key.toUpperCase();
			if (key.length() < 16) {
				key = key + keyfiller.substring(0, 16 - key.length());
			}

			String decrypttext = "";

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

			try {

				AlgorithmParameterSpec algParamSpec = new IvParameterSpec(iv);

				Cipher decrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");

				decrypter.init(Cipher.DECRYPT_MODE, skeySpec, algParamSpec);

				byte[] buf = new byte[data.length() / 2];

				int j = 0;
				// Each pair of hex digits becomes one byte; "0AFF" yields {10, -1}. An odd-length
				// input makes substring throw StringIndexOutOfBoundsException, and a non-hex pair
				// makes parseInt throw NumberFormatException. Neither is caught here.
				for (int i = 0; i < data.length(); i += 2) {

					String hex = data.substring(i, i + 2);

					int v = Integer.parseInt(hex, 16);

					buf[j++] = (byte) v;

				}

				byte[] decryptedText = decrypter.doFinal(buf);

				decrypttext = new String(decryptedText);

			} catch (InvalidAlgorithmParameterException e) {

			} catch (NoSuchPaddingException e) {

			} catch (NoSuchAlgorithmException e) {

			} catch (InvalidKeyException e) {

			} catch (IllegalBlockSizeException e) {

			} catch (BadPaddingException e) {

			}
			return decrypttext;
		}
	}
	
	public void logSSLinfo() {
		
		JCSLog.info(getClass(), "Enable TLS protocol [" + getLogString(protocols) + "]");
		JCSLog.info(getClass(), "TLS cipher suites [" + getLogString(cipher_suites) + "]");
		
	}
	
	/**
	 * Joins with ", " and then drops the trailing separator. For example, {"TLSv1.2","TLSv1.3"}
	 * builds "TLSv1.2, TLSv1.3, " and returns "TLSv1.2, TLSv1.3". A null or empty array returns
	 * "".
	 */
	private String getLogString(String[] ary) {
		String ret = "";
		if(ary == null || ary.length == 0)
			return ret;
		for(int i=0; i < ary.length; i++)
			ret += (ary[i] + ", ");
		return ret.substring(0, ret.length()-2);
	}
}
