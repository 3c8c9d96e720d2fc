/*
 * Sends a plain-text mail with optional attachments through an SMTP server without a login.
 * Session properties come from email.properties in the configured directory, with the host and any
 * NTLM settings set on top. The message fields come from EmailHandler and must be set before send
 * is called. If the file sets mail.signature to true, the message is S/MIME-signed with a keystore
 * from the system cert directory. Transport.send then connects, sends and closes in one call, and
 * any error is logged and reported as false.
 */
package com.lanmeren.jcs.server.notification.email;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

public class NormalEmail extends EmailHandler {

    private String configPath = PropertyReader.getProperty("JCS_SERVER_CFG_PATH") + System.getProperty("file.separator") + "email.properties";

    @Override
    public boolean send() {
        boolean debug = false;
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            // A missing or unreadable file is ignored, and only the properties set below apply.
            fis = new FileInputStream(new File(configPath));
            props.load(fis);
        }catch(Exception ex) {

        }finally {
            try {
                if(fis!=null) {
                    fis.close();
                }
            }catch(IOException ex) {

            }
        }
        
        props.put("mail.smtp.host", host);
        
        // NTLM settings are added only when both values are non-blank. A trailing ":v2" or ":V2"
        // is cut off the domain and turns off NTLMv1, so "CORP:V2" gives domain "CORP".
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
		// The keystore name and password are read only from the file, while the type defaults to
		// PKCS12.
		String smimeKystFileName  = props.getProperty("mail.signature.keystore.file.name");
		String smimeKystPwd = props.getProperty("mail.signature.keystore.password");
		String smimeKystTyp = props.getProperty("mail.signature.keystore.type","PKCS12");
		String smimeKystFilePath = null;
		/*smime signature*/
		
		String smimeKystDirPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") + System.getProperty("file.separator") + "cert";
		File smimeKystDir = new File(smimeKystDirPath);
	
	    if(!smimeKystDir.exists())
	    {
	    	smimeKystDir.mkdirs();
	    }
	    
	    // A missing file name yields a path ending in "null"; sign then finds no file and the mail
	    // is sent unsigned.
	    smimeKystFilePath = smimeKystDirPath + System.getProperty("file.separator") + smimeKystFileName;
        
        // No authenticator is passed, so the session supplies no credentials, and debug output
        // stays off.
        Session session = Session.getInstance(props, null);
        session.setDebug(debug);

        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(from));
            InternetAddress[] addressTo = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                addressTo[i] = new InternetAddress(recipients[i]);
            }
            message.setRecipients(Message.RecipientType.TO, addressTo);
            message.setSubject(subject, "utf8");

            // This plain body is replaced when the multipart is set as the content below.
            message.setContent(body, "text/plain;charset=utf8");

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
                    try {
                        // A name such as "job[42].txt" becomes "42.log". Without a "[" before a
                        // "]", substring throws and the file's own name is kept.
                        filename = filename.substring(filename.indexOf("[") + 1, filename.indexOf("]")) + ".log";
                    }catch(StringIndexOutOfBoundsException ex) {
                        //do nothing
                    }
                    attachmentPart.setFileName(MimeUtility.encodeText(filename));
                    multipart.addBodyPart(attachmentPart);
                }
            }

            // The multipart holds the body as its first part, followed by each attachment in array
            // order.
            message.setContent(multipart);

            /*smime signature*/
            
            if (smimeEnable)
            	sign(message,smimeKystTyp,smimeKystFilePath,smimeKystPwd);
            
            /*smime signature*/
            
            Transport.send(message);
            return true;
        }catch(Exception ex) {
            JCSLog.error(getClass(), ex);
            return false;
        }
    }
}
