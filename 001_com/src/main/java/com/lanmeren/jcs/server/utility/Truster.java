/*
 * Implements an X509 trust manager that passes client and server chain checks to the platform's
 * default X509 trust manager, which the constructor looks up once. Any failure during that lookup
 * is swallowed and leaves the delegate null. In that case both checks throw CertificateException
 * and getAcceptedIssuers returns null.
 */
package com.lanmeren.jcs.server.utility;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*	Chains are checked by the platform's default trust manager; without
 * 	that delegate, no chain is accepted.
 * */
public class Truster implements X509TrustManager {

	private X509TrustManager delegates=null;
	private KeyStore keyStore=null;
	
	public Truster(){
		try{
			keyStore=KeyStore.getInstance("JKS");
		}catch (KeyStoreException ex){
			
		}
		try{
			TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore)null);
			TrustManager[] managers=tmf.getTrustManagers();
			// Takes the first X509TrustManager the factory returns and stops; any others are
			// ignored.
			for (int index=0; index<managers.length; index++){
				if (managers[index] instanceof X509TrustManager){
					delegates=(X509TrustManager)managers[index];
					break;
				}
			}
		}catch (Exception ex){
			
		}
	}
	
	private X509TrustManager buildTrustManager(KeyStore keyStore) 
		throws KeyStoreException, NoSuchAlgorithmException{
		
		X509TrustManager ret=null;
		// Builds from the given key store with the SunX509 algorithm and casts the first manager
		// without checking its type.
		TrustManagerFactory tmf=TrustManagerFactory.getInstance("SunX509");
		tmf.init(keyStore);
		
		ret=(X509TrustManager)tmf.getTrustManagers()[0];
		return ret;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (delegates==null){
			throw new CertificateException("No trust manager available");
		}
		
		delegates.checkClientTrusted(chain, authType);
	}
	
	private X509Certificate findRootCertificate(X509Certificate[] chain){
		// The last certificate counts as the root only when its subject and issuer names are
		// equal; an empty chain throws ArrayIndexOutOfBoundsException.
		X509Certificate ret=chain[chain.length-1];
		if (!(ret.getSubjectDN().equals(ret.getIssuerDN()))){
			ret=null;
		}
		
		return ret;
	}
	
	private boolean isTrustedIssuer(X509Certificate cert){
		boolean ret=false;
		X509Certificate[] issuers=getAcceptedIssuers();
		
		if (issuers==null){
			return false;
		}
		for (int index=0; index<issuers.length; index++){
			// Compares by certificate equality, not by name.
			if (cert.equals(issuers[index])){
				ret=true;
				break;
			}
		}
		
		return ret;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		
		if (delegates!=null){
			delegates.checkServerTrusted(chain, authType);
			return;
		}

		throw new CertificateException("No trust manager available");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		if (delegates==null){
			return null;
		}
		return delegates.getAcceptedIssuers();
	}
}
