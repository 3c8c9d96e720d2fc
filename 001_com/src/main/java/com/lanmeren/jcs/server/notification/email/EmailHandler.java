/*
 * Holds the message fields shared by the concrete mail senders, plus the S/MIME signing step they
 * can call. Callers fill subject, body, host, recipients, sender, attachments and the optional
 * NTLM domain and mechanisms through the setters. They then call send on a subclass, which reads
 * these fields directly. sign replaces a message's content with a signed multipart built with
 * Bouncy Castle, using the first entry of a keystore file.
 */
package com.lanmeren.jcs.server.notification.email;

import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.log.JCSLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public abstract class EmailHandler {
    protected String subject;
    protected String body;
    protected String host;
    protected String[] recipients;
    protected String from;
    protected File[] attachments;
    protected String domain,authMechanisms;
    
    static {
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider() );
    }
    
    public abstract boolean send();
    public File[] getAttachments() {
        return attachments;
    }

    public void setAttachments(File[] attachments) {
        this.attachments = attachments;
    }

    public void setBody(String body){
        this.body = body;
    }
    public void setHost(String host){
        this.host = host;
    }

    public void setRecipients(String[] recipients){
        this.recipients = recipients;
    }

    public void setFrom(String from){
        this.from = from;
    }

    public void setSubject(String subject){
        this.subject = subject;
    }

    /**
     * Returns true for a null, empty or whitespace-only host.
     */
    public boolean isHostBlank() {
        return (host == null) || host.trim().isEmpty();
    }
    
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setAuthMechanisms(String authMechanisms) {
		this.authMechanisms = authMechanisms;
	}
	
	protected void sign(MimeMessage message,String keystoretype,String keystoreFile, String password)
	{	
		try{
			File ksFile = new File(keystoreFile);
			
			// A missing keystore file is only logged. The message is left unsigned, and the caller
			// still sends it.
			if(!ksFile.exists())
			{
				JCSLog.info(getClass(), "Keystore file not exist in [JCSServer\\cret\\].");
				return ;
			}
			
			char[] keyPasswd = null;
			
			// The configured password is passed to Crypto.decrypt, and the result unlocks both the
			// store and the key.
			String pwd = Crypto.decrypt(password);
		    
		    keyPasswd = pwd.toCharArray();
		    
			// Saving first updates the message headers, so the content that gets signed matches
			// what is finally sent.
			message.saveChanges();
			
			KeyStore cks = KeyStore.getInstance(keystoretype); 
			
			try (FileInputStream kfis = new FileInputStream(keystoreFile)) { 
				cks.load(kfis, keyPasswd); 
			}
			
			// Only the first alias is used for both the key and the certificate; an empty keystore
			// throws here.
			String alias = cks.aliases().nextElement();
			PrivateKey key = (PrivateKey) cks.getKey(alias, keyPasswd);
			X509Certificate cert = (X509Certificate) cks.getCertificate(alias);		
			
			// The signer uses SHA256withRSA, so the key stored under the alias must be an RSA key.
			ContentSigner sha512Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
			
			DigestCalculatorProvider calculatorProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
			
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(calculatorProvider);
			     
			SignerInfoGenerator signerInfoGenerator = builder.build(sha512Signer, new JcaX509CertificateHolder(cert));
			
			SMIMESignedGenerator ss = new SMIMESignedGenerator();
			ss.addSignerInfoGenerator(signerInfoGenerator);
			
			// The signer's own certificate is embedded in the signature so that recipients can
			// verify it from the message alone.
			JcaCertStore jcaCertStore = new JcaCertStore(Arrays.asList(cert));
			
			ss.addCertificates(jcaCertStore);
			
	        MimeMultipart mms = ss.generate(message); 

	        // The original content becomes a part of the signed multipart, whose content type
	        // carries the signature parameters.
	        message.setContent(mms, mms.getContentType());
			
			message.saveChanges();
			
		} catch (Throwable e) {
			// rethrown unchanged to the caller without declaring it
			throw sneakyThrow(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
