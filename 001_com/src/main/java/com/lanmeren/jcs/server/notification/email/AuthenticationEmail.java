/*
 * Sends a plain-text mail with optional file attachments through an SMTP server that needs a
 * login, using the username and password held on this object. send first loads session properties
 * from email.properties in the configured directory, then sets host, authentication and optional
 * NTLM values on top, so these code-set values override the file. Recipients, subject, body and
 * attachments come from the fields inherited from EmailHandler and must be set before send is
 * called. When the file sets mail.signature to true, the message is S/MIME-signed through the
 * inherited sign method before it goes out. Any failure while building or sending is logged and
 * reported as false.
 */
package com.lanmeren.jcs.server.notification.email;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationEmail extends EmailHandler{
	String username,password;
	
	/**
	 * Decides whether JavaMail debug output is routed to the log. If unset or empty, send replaces
	 * it with the system path plus "msg", and that value is kept for later calls.
	 */
	private String messageDirectory = PropertyReader.getProperty("JCS_SERVER_LOG_PATH");
    /**
     * Only the text "true", in any letter case, turns on mail.debug; null or any other value
     * leaves it "false".
     */
    private String debugFlag = PropertyReader.getProperty("JCSSERVER_NOTIFICATION_EMAIL_DEBUG");
    private String propertiesPath = PropertyReader.getProperty("JCS_SERVER_CFG_PATH") + System.getProperty("file.separator") + "email.properties";

	
	/**
	 * emailAuth reads these fields each time the session asks for credentials, so setUsername and
	 * setPassword also affect sends made after construction.
	 */
	public AuthenticationEmail(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public void noop()
	{
		
	}
	
	@Override
	public boolean send() {
        String debugValue = "false";
        if(debugFlag != null)
        {
            if(debugFlag.equalsIgnoreCase("true"))
            {
                debugValue = "true";
            }
        }
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            // A missing or unreadable email.properties is ignored, and send carries on with only
            // the properties set below.
            fis = new FileInputStream(new File(propertiesPath));
            props.load(fis);
        }catch(Exception ex) {

        } finally {
            try {
                if (fis!=null) {
                    fis.close();
                }
            }catch(IOException ex) {

            }
        }

        props.put("mail.smtp.host", host);
        props.put("mail.smtp.auth", "true");

        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.user", username);
        props.put("mail.smtp.pasword", password);
        props.put("mail.debug", debugValue);
        // NTLM settings are added only when both authMechanisms and domain are non-blank. A
        // trailing ":v2" or ":V2" is stripped from the domain and turns off NTLMv1; for example,
        // "CORP:v2" gives domain "CORP" with disableNTLMv1 set to "true".
        if(StringUtils.isNotBlank(authMechanisms)&&StringUtils.isNotBlank(domain)){
        	boolean isNTLMv2=false;
        	String ntlmDomain= domain;
        	if(domain.endsWith(":v2")||domain.endsWith(":V2")){
        		isNTLMv2=true;
        		ntlmDomain=domain.substring(0, domain.length()-3);
        	}
        	
        	props.put("mail.smtp.auth.mechanisms", authMechanisms);
    		props.put("mail.smtp.auth.ntlm.domain", ntlmDomain);
    		if(isNTLMv2)
    			props.put("mail.smtp.auth.ntlm.disableNTLMv1", "true");
        }
        
        /*smime signature*/
		Boolean smimeEnable=Boolean.valueOf(props.getProperty("mail.signature","false"));	
		// The keystore file name and password come only from email.properties, while the type
		// falls back to PKCS12.
		String smimeKystFileName  = props.getProperty("mail.signature.keystore.file.name");
		String smimeKystPwd = props.getProperty("mail.signature.keystore.password");
		String smimeKystTyp = props.getProperty("mail.signature.keystore.type","PKCS12");
		String smimeKystFilePath = null;
		/*smime signature*/

        Authenticator authenticator = new emailAuth();
        Session session = Session.getInstance(props, authenticator);

        if(messageDirectory == null || messageDirectory.length() == 0)
        {
            messageDirectory = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "msg";
        }

        File msgDir = new File(messageDirectory);
        if(!msgDir.exists())
        {
            msgDir.mkdirs();
        }
        
        String smimeKystDirPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "cert";
        File smimeKystDir = new File(smimeKystDirPath);
        if(!smimeKystDir.exists())
	    {
	    	smimeKystDir.mkdirs();
	    }
        
        // If no file name is configured, this path ends in "null". sign then finds no such file
        // and the mail goes out unsigned.
        smimeKystFilePath = smimeKystDirPath + System.getProperty("file.separator") + smimeKystFileName;
        
        if(msgDir.exists()) {
            // Debug text is turned into info log lines. Only the array form of write forwards
            // text; single-byte writes are dropped.
            session.setDebugOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b){
                }

                @Override
                public void write(byte[] b, int off, int len)
                {
                	JCSLog.info(getClass(), new String(b, off, len));
                }
            }));
        }
        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(from));
            // If recipients was never set, this throws; the catch below then makes send return
            // false.
            InternetAddress[] toAddresses = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                toAddresses[i] = new InternetAddress(recipients[i]);
            }
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            message.setSubject(subject, "utf-8");

            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(body, "text/plain;charset=utf-8");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            if (attachments != null) {
                for (int i = 0; i < attachments.length; i++) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    FileDataSource fileDataSource = new FileDataSource(attachments[i]);
                    attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                    String filename = attachments[i].getName();
                    // An attachment name holding "[...]" is renamed to the bracket contents plus
                    // ".log", so "job[42].txt" becomes "42.log". With no brackets, or with "]"
                    // before "[", substring throws and the original name is kept.
                    try {
                        filename = filename.substring(filename.indexOf("[")+1, filename.indexOf("]")) + ".log";
                    }catch(StringIndexOutOfBoundsException ex) {
                        //do nothing
                    }
                    attachmentPart.setFileName(MimeUtility.encodeText(filename));
                    multipart.addBodyPart(attachmentPart);
                }
            }

            message.setContent(multipart, "text/plain;charset=utf-8");

            // The transport connects using the session's host and authenticator. It is closed in
            // finally, even when signing or sending fails.
            Transport transport = session.getTransport();
            transport.connect();
            try {
			
			//To se/disable SMIME Signed Mail
			if (smimeEnable)
				sign(message,smimeKystTyp,smimeKystFilePath,smimeKystPwd);
			//To se/disable SMIME Signed Mail
            
            message.saveChanges();
            transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
            return true;
        }catch(Exception ex) {
            JCSLog.error(getClass(), ex);
            return false;
        }
    }
	
	/**
	 * Supplies the outer object's current username and password when the SMTP server asks for a
	 * login.
	 */
	private class emailAuth extends Authenticator {
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(username, password);
		}
	}
}
