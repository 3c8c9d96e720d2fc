/*
 * Sends one HTML e-mail configured entirely by environment variables: the server, SSL/TLS,
 * credentials, recipients from a file or a list, attachments chosen by a strategy, and an optional
 * S/MIME signature. Afterwards it moves or deletes the attached files. exec drives the whole flow,
 * and the inner MailAction parses recipients, the content header and the attachment specs, and
 * handles the files after sending. MailAction keeps its own log, which exec copies in before each
 * call and back out after it. Text files referenced by ${attachN} placeholders are pasted into the
 * body instead of attached, and zip-flagged files are packed into one data.zip. Partial rejection
 * of recipients is logged rather than treated as failure.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class RunnerSendMail extends AbstractJCSRunner implements StepNameTable {

    /**
     * Line separator of the host platform; every entry appended to outputLog starts with it.
     */
    private static String newline = System.getProperty("line.separator"); //$NON-NLS-1$
    /**
     * Chunk size for readData: 8 * 1024 = 8192 bytes per read call.
     */
    private int BUFFER = 8 * 1024;

    static {
        // Registers BouncyCastle once when the class loads, so the provider name "BC" requested in
        // sendWithSign resolves.
        Security.addProvider(new BouncyCastleProvider());
    }

    public RunnerSendMail() {

        // JVM-wide JavaMail setting made before any message is built, so long MIME parameters such
        // as encoded attachment names stay whole instead of being split into numbered continuation
        // parameters; it affects every mail sent in this process.
        System.getProperties().setProperty(
                "mail.mime.splitlongparameters", "false");
    }

    /**
     * Helper used by one exec call for file, recipient and content parsing. It gathers messages in
     * its own outputLog, so exec must push its log in with setOutputLog before a call and pull it
     * back with getOutputLog afterwards, or entries are lost.
     */
    private class MailAction {

        /**
         * Charset per attachment file as given in the attach path, where "binary" marks raw bytes;
         * exec reads it to choose between text and binary handling.
         */
        private Map<File, String> encodeMap = new HashMap<File, String>();
        /**
         * Files flagged for zipping; exec removes the ones pasted into the body and packs the rest
         * into one archive.
         */
        private List<File> zipList = new ArrayList<File>();
        private String outputLog = "";

        public void setOutputLog(String outputLog) {
            this.outputLog = outputLog;
        }

        public String getOutputLog() {
            return outputLog;
        }

        /**
         * Returns the same map object that readAttachContent fills, not a copy.
         */
        public Map<File, String> getEncodeingMap() {
            return encodeMap;
        }

        public List<File> getZipFile() {
            return zipList;
        }

        // map key CONTENT, LINE_NUM, BYTE_SIZE
        private Map<String, Object> readData(InputStream in, ByteArrayOutputStream out)
                throws IOException {
            // Copies the whole stream into out and returns its bytes with line and byte counts.
            // One line is counted per LF byte (10), plus one more if the data does not end in LF.
            // Example: "a\nb" gives 2 lines and 3 bytes; "a\n" gives 1 line; an empty stream gives
            // 0 lines, 0 bytes and an empty array.
            Map<String, Object> map = new HashMap<String, Object>();

            int lineNum = 0;
            boolean endWithoutNewLine = false;
            int byteSize = 0;

            byte[] data = new byte[BUFFER];
            int currentByte;

            // read data line number
            while ((currentByte = in.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, currentByte);

                for (int i = 0; i < currentByte; i++) {
                    if (data[i] == 10) {
                        lineNum++;
                    }
                }
                // Only the final byte of the last chunk decides this; read with a nonzero length
                // returns at least one byte or -1, so currentByte - 1 is never negative here.
                endWithoutNewLine = data[currentByte - 1] != '\n';
            }
            out.flush();

            if (endWithoutNewLine) {
                lineNum++; // content without newline char
            }

            byte[] b = out.toByteArray();
            byteSize = b.length;
            map.put("CONTENT", b);
            map.put("LINE_NUM", lineNum);
            map.put("BYTE_SIZE", byteSize);

            return map;
        }

        /**
         * Loads a file fully into memory through readData. For a directory, a missing file or a
         * read error it logs the path and returns null, and callers treat null as "skip this
         * file".
         */
        public Map<String, Object> readFile(File file) {

            if (file.isDirectory()) {
                outputLog = outputLog + newline + "The path: " + file.getPath() + " is directory.";
                return null;
            }

            InputStream in = null;
            ByteArrayOutputStream out = null;
            Map<String, Object> map = null;

            try {
                in = new FileInputStream(file);
                // ouput format binary
                out = new ByteArrayOutputStream();
                map = readData(in, out);
            } catch (FileNotFoundException e) {
                outputLog = outputLog + newline + "The path: " + file.getPath() + ", file not found";
                return null;
            } catch (IOException e) {
                outputLog = outputLog + newline + "The path: " + file.getPath()
                        + ", exception: " + e.getMessage();
                return null;
            } finally {
                // Both streams are closed whatever the outcome; close errors are swallowed, so a
                // successful read still returns its map.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }

            return map;
        }

        // validate e-mail account
        private boolean validateMailAccount(String mailAccount) {
            // Case-insensitive check that the token looks like local@domain with a last label of 2
            // to 4 characters; the pattern is anchored with ^ and $, so find() only accepts whole
            // tokens.
            Pattern p = Pattern.compile(
                    "^[\\w\\.!#$%&'*+-/=?^_`{|}~]+@([\\w\\-\\[]+\\.)+[A-Z0-9\\]]{2,4}$",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(mailAccount);

            return m.find();
        }

        public List<String> readSendMailAccount(String mailToPath, String mailtoList,
                boolean isCC) {
            List<String> mailList = new ArrayList<String>();

            String mails = null;

            if (mailToPath != null && !mailToPath.trim().isEmpty()) {

                File file = new File(mailToPath);

                Map<String, Object> map = readFile(file);
                if (map != null) {
                    // platform default charset
                    byte[] b = (byte[]) map.get("CONTENT");
                    mails = new String(b);
                }

                if (mails == null) {
                    return mailList;
                }
            } else if (mailtoList != null) {
                mails = mailtoList;
            } else {
                return mailList;
            }

            String ccToken = "\\[CC\\]";
            String[] temp = mails.split(ccToken);

            // In CC mode, if the text does not split into exactly two parts, the mailtoList
            // argument itself is parsed; exec passes the CC list there, so a CC list works without
            // a file.
            if (isCC) {
                if (temp.length == 2) {
                    mails = temp[1];
                } else {
                    mails = mailtoList;
                }
            } else {
                mails = temp[0];
            }

            if (mails == null || mails.equals("")) {
                return mailList;
            }

            char token = ' ';
            char token1 = ',';
            char token2 = ';';

            // CR is removed and LF becomes a space, so a file with one address per line, in either
            // line-ending style, splits like a space-separated list.
            mails = mails.replaceAll("\r", "");
            mails = mails.replaceAll("\n", Character.toString(token));
            StringBuffer sb = new StringBuffer();

            String invalidateMail = "";
            int len = mails.length();
            for (int x = 0; x < len; x++) {
                char c = mails.charAt(x);
                String mailAcct = "";
                if (c == token || c == token1 || c == token2 || x == len) {
                    mailAcct = sb.toString();
                    sb = sb.delete(0, sb.length());
                } else {
                    if (x == len - 1) {
                        sb.append(c);
                        mailAcct = sb.toString();
                    } else {
                        sb.append(c);
                        continue;
                    }
                }

                boolean isFind = validateMailAccount(mailAcct);
                // The duplicate check runs against the list before adding, so a repeated address
                // goes to the invalid/duplicate log instead; each logged token is followed by ';'.
                if (isFind && !mailList.contains(mailAcct)) {
                    mailList.add(mailAcct.trim());
                } else {
                    if (mailAcct.length() > 0) {
                        invalidateMail += mailAcct + token2;
                    }
                }
            }

            if (invalidateMail.length() > 0) {
                outputLog = outputLog + newline + "Invalidate/Duplicate Mail Account: "
                        + invalidateMail;
            }

            return mailList;
        }

        // KEY : attach keyword, value: keyword number
        public Map<String, Integer> attachContextIndex(String str) {
            // Counts "${name}" placeholders by name, e.g. "x ${attach1} ${attach2} ${attach1}"
            // gives {attach1=2, attach2=1}; exec uses each count as the number of replaceAttach
            // calls. A '}' with no open "${" is ignored, and a later "${" restarts the name, so
            // "${a ${b}" counts only "b".
            Map<String, Integer> map = new HashMap<String, Integer>();
            if (str == null) {
                return map;
            }

            if (str.length() == 0) {
                return map;
            }
            // Scanning starts at the first '$'; a string without one returns an empty map.
            int begin = str.indexOf("$");
            if (begin == -1) {
                return map;
            }
            int head = 0;
            boolean flag = false;
            for (int i = begin; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '$') {
                    if (i + 1 < str.length() && str.charAt(i + 1) == '{') {
                        head = i;
                        flag = true;
                    }
                }

                if (flag && c == '}') {
                    // The name is the text between "${" and '}'; "${}" gives an empty-string key.
                    String name = str.substring(head + 2, i);
                    if (map.containsKey(name)) {
                        int count = map.get(name).intValue();
                        map.remove(name);
                        map.put(name, (count + 1));
                    } else {
                        map.put(name, 1);
                    }
                    flag = false;
                }

            }
            return map;
        }

        // return true, continue not next action
        private boolean attachTrueOrFalse(String strategy, File file, String charset,
                Map<File, Object> fileCtxMap, Map<String, Object> dataMap) {
            // Handles the strategies "true" and "false": "true" stores the decoded content
            // unconditionally, and "false" stores it only if the file exists. A true result tells
            // readAttachContent to skip attachStrategy; this also happens when the file could not
            // be read (dataMap null), in which case nothing is stored. Any other strategy, or
            // "false" with a missing file, returns false so that attachStrategy runs.
            boolean b = file.exists();
            boolean nextFile = false;

            if (dataMap == null) {
                return true;
            }
            byte[] data = (byte[]) dataMap.get("CONTENT");
            if (data == null) {
                return true;
            }

            Object content = null;
            // "binary" keeps the raw byte array; otherwise the bytes are decoded with the given
            // charset, falling back to the platform default for an unknown charset name. As a
            // result the stored value is a byte[] exactly when the charset is "binary", which exec
            // relies on.
            if ("binary".equalsIgnoreCase(charset)) {
                content = data;
            } else {
                try {
                    content = new String(data, charset);
                } catch (UnsupportedEncodingException e) {
                    content = new String(data);
                }
            }

            if ("true".equals(strategy)) {
                fileCtxMap.put(file, content);
                nextFile = true;
            } else if ("false".equals(strategy)) {
                if (b) {
                    fileCtxMap.put(file, content);
                    nextFile = true;
                }
            }

            return nextFile;
        }

        // Strategy: 1:always, 2:byte size, 3:line number
        private void attachStrategy(String strategy1, int strategy2, File file, String charset,
                Map<File, Object> fileCtxMap, Map<String, Object> dataMap) {
            // Numeric strategies: "1" always stores, "2" stores when the byte size is at least
            // strategy2, and "3" stores when the line count is at least strategy2. Example with
            // "2:100": an 80-byte file is logged as too small and left out, while a 100-byte file
            // is stored. With no limit strategy2 is 0, so "2" and "3" store every readable file.
            boolean b = file.exists();
            if (!b) {
                outputLog = outputLog + newline + "[ERROR] Attach File: " + file.getPath()
                        + " not found!";
                return;
            }

            if (dataMap == null) {
                return;
            }
            byte[] data = (byte[]) dataMap.get("CONTENT");
            // These casts come before the null check on data; readData always puts all three keys,
            // so they have values whenever dataMap is non-null.
            int byteSize = ((Integer) dataMap.get("BYTE_SIZE")).intValue();
            int lineNum = ((Integer) dataMap.get("LINE_NUM")).intValue();
            if (data == null) {
                return;
            }

            boolean flag = false;
            if ("1".equals(strategy1)) {
                flag = true;
            }

            if ("2".equals(strategy1)) {
                outputLog = outputLog + newline + "[INFO] read byte: " + byteSize + ", define byte: "
                        + strategy2;
                if (byteSize >= strategy2) {
                    flag = true;
                } else {
                    outputLog = outputLog + newline + "[INFO] Attach file " + file.getPath()
                            + " size, read bytes:" + byteSize + " less than define:" + strategy2;
                }
            }

            if ("3".equals(strategy1)) {
                if (lineNum >= strategy2) {
                    flag = true;
                } else {
                    outputLog = outputLog + newline + "[INFO] Attach file " + file.getPath()
                            + " line number, read line:" + lineNum + " less than define:"
                            + strategy2;
                }
            }

            Object content = null;
            if ("binary".equalsIgnoreCase(charset)) {
                content = data;
            } else {
                try {
                    content = new String(data, charset);
                } catch (UnsupportedEncodingException e) {
                    content = new String(data);
                }
            }
            if (flag) {
                fileCtxMap.put(file, content);
            }

        }

        // Map key : file, value: file content
        public Map<File, Object> readAttachContent(String mailAttachPath, String strategy) {

            // Insertion order matters: exec numbers files attach1, attach2, ... in this map's
            // iteration order, so the order of the attach-path entries and of each directory
            // listing decides which file fills which placeholder.
            Map<File, Object> fileCtxMap = new LinkedHashMap<File, Object>();

            if (mailAttachPath == null) {
                return fileCtxMap;
            }

            // strategy format: type[:limit]
            // attach path format: path[,charset[,zip]] separated by ';'
            String[] stg = strategy.split(":");
            int stg2 = 0;
            if (stg.length > 1) {
                try {
                    stg2 = Integer.valueOf(stg[1]).intValue();
                } catch (NumberFormatException e) {
                    stg2 = 0;
                }
            }

            // Example spec "out/a.txt,Shift_JIS;out/b.csv,,true": a.txt is decoded as Shift_JIS,
            // and b.csv uses the default utf-8 and is marked for zipping. Only the exact word
            // "true" in the third field enables zipping.
            String[] attachPath = mailAttachPath.split(";");
            for (int i = 0; i < attachPath.length; i++) {
                String[] path = attachPath[i].split(",");
                String charset = null;
                String isZip = "false";

                if (path.length > 1) {
                    charset = path[1];
                }

                if (path.length > 2) {
                    isZip = path[2];
                }

                // Entries with an empty path are skipped, such as the single entry produced by an
                // empty attach path.
                if (path[0].length() != 0) {
                    if (charset == null || charset.length() == 0) {
                        charset = "utf-8";
                    }
                    List<File> fileList = new ArrayList<File>();
                    File wFile = new File(path[0]);
                    String fName = wFile.getName();
                    // The name part is given to FileTitleFilter and matched against the parent
                    // directory's listing; listFiles returns null when the parent cannot be
                    // listed, which is turned into no matches. Every match gets its charset and
                    // zip flag recorded, even if the strategy later leaves it out of fileCtxMap.
                    File[] findFile = wFile.getAbsoluteFile().getParentFile()
                            .listFiles(new FileTitleFilter(fName));
                    if (findFile == null) {
                        findFile = new File[0];
                    }
                    for (File f : findFile) {
                        fileList.add(f);
                        encodeMap.put(f, charset);
                        if ("true".equals(isZip)) {
                            zipList.add(f);
                        }
                    }

                    for (File attachF : fileList) {
                        Map<String, Object> ctxMap = readFile(attachF);
                        if (attachTrueOrFalse(stg[0], attachF, charset, fileCtxMap, ctxMap)) {
                            continue;
                        }
                        attachStrategy(stg[0], stg2, attachF, charset, fileCtxMap, ctxMap);
                    }
                }

            }

            return fileCtxMap;
        }

        /**
         * Handles the collected files after sending: "MOVE" renames each into a backup directory,
         * "DEL" deletes them, and any other value leaves them in place.
         */
        public void afterSend(String moveAct, String path, Set<File> fileSet) {
            // MOVE, DEL
            if (path == null) {
                path = "bak";
            }
            File moveF = new File(path);
            boolean absPath = moveF.isAbsolute();
            boolean exist = false;

            if ("MOVE".equals(moveAct)) {
                for (File f : fileSet) {
                    // A relative path is resolved against each file's own directory and created on
                    // demand, so files from different directories go to different backup folders.
                    // An absolute path is used only if it already exists; otherwise the file stays
                    // where it is and nothing is logged.
                    if (!absPath) {
                        // relative path
                        moveF = new File(f.getParent(), path);
                        if (!moveF.exists()) {
                            moveF.mkdirs();
                        }
                        exist = true;
                    } else {
                        exist = moveF.exists();
                    }

                    // The current time in milliseconds is appended after ".bak", so repeated runs
                    // do not collide with earlier backups.
                    File tmpF = new File(moveF, f.getName() + ".bak" + System.currentTimeMillis());
                    if (exist) {
                        if (f.renameTo(tmpF)) {
                            outputLog = outputLog + newline + "The file: " + f.getName()
                                    + " is move to " + tmpF.getPath();
                        } else {
                            outputLog = outputLog + newline + "The file: " + f.getName()
                                    + " could not be moved to " + tmpF.getPath();
                        }
                    }
                }
            } else if ("DEL".equals(moveAct)) {
                for (File f : fileSet) {
                    f.delete();
                    outputLog = outputLog + newline + "The file: " + f.getName() + " is delete";
                }
            }
        }

        /**
         * Splits the mail_content setting into five fields: [0] "true" to read the body from a
         * file, [1] that file's path, [2] a flag used only to recognise this format, [3] "true" to
         * delete the body file after sending, and [4] the body. After the fourth ';' the rest is
         * taken whole, so the body may contain ';'. Example: "false;;true;false;Hi; there" gives
         * [false, "", true, false, "Hi; there"].
         */
        public List<String> parseContent(String content) {
            List<String> ctnList = new ArrayList<String>();
            // Null content gets the defaults: no body file, no deletion and an empty body.
            if (content == null) {
                ctnList.add("false");
                ctnList.add("");
                ctnList.add("true");
                ctnList.add("false");
                ctnList.add("");
                return ctnList;

            }
            int count = 0;
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                if (c == ';') {
                    ctnList.add(sb.toString());
                    sb = new StringBuffer();
                    count++;
                } else {
                    // last parser
                    if (count == 4) {
                        ctnList.add(content.substring(i));
                        break;
                    }
                    sb.append(c);
                }

            }

            // Five fields count as the structured form only if field 0 or field 2 is "true" or
            // "false"; anything else, including HTML with fewer semicolons, is taken whole as the
            // body with the defaults.
            if (ctnList.size() == 5) {
                // new version
                boolean newCtn1 = false, newCtn2 = false;
                newCtn1 = "true".equals(ctnList.get(0)) || "false".equals(ctnList.get(0));
                newCtn2 = "true".equals(ctnList.get(2)) || "false".equals(ctnList.get(2));

                if (!newCtn1 && !newCtn2) {
                    // old version
                    ctnList = new ArrayList<String>();

                    ctnList.add("false");
                    ctnList.add("");
                    ctnList.add("true");
                    ctnList.add("false");
                    ctnList.add(content);
                }
            } else {
                // old version
                ctnList = new ArrayList<String>();

                ctnList.add("false");
                ctnList.add("");
                ctnList.add("true");
                ctnList.add("false");

                ctnList.add(content);
            }

            return ctnList;
        }
    }

    /**
     * Replaces only the first placeholder for the given name with replaceStr wrapped in
     * <pre>…</pre>; exec calls it once per counted occurrence.
     */
    private String replaceAttach(String context, String file, String replaceStr) {
        StringBuffer sb = new StringBuffer(context);
        int idx = sb.indexOf("${" + file + "}") + 2;
        // idx points at the name inside the first "${name}" placeholder; begin steps back over
        // "${" and end steps past
        // "}". For "a ${attach1} b", idx is 4, begin 2 and end 4 + 7 + 1 = 12, so exactly
        // "${attach1}" is replaced.
        int begin = idx - 2;
        int end = idx + file.length() + 1;
        sb.replace(begin, end, "<pre>" + replaceStr + "</pre>");
        return sb.toString();
    }

    /**
     * Builds an in-memory zip with one entry per file, named by its bare file name. Files without
     * content in attachMap, because the attach strategy left them out, are skipped. String content
     * is encoded with the platform default charset, and byte content is written as is.
     */
    private byte[] createZipData(List<File> zipList, Map<File, Object> attachMap) throws Exception {

        ByteArrayOutputStream bzOut = new ByteArrayOutputStream();
        ZipArchiveOutputStream zOut = new ZipArchiveOutputStream(bzOut);

        for (File f : zipList) {
            Object obj = attachMap.get(f);
            if (obj == null) {
                continue;
            }

            byte[] b = null;
            if (obj instanceof String) {
                b = obj.toString().getBytes();
            } else {
                b = (byte[]) obj;
            }

            ZipArchiveEntry entry = new ZipArchiveEntry(f.getName());
            entry.setSize(b.length);
            zOut.putArchiveEntry(entry);
            zOut.write(b);
            zOut.closeArchiveEntry();
            outputLog = outputLog + newline + "[INFO] Add Zip file: " + f.getPath() + newline;
        }

        // finish writes the archive's central directory, so the returned bytes form a complete zip
        // only after it.
        zOut.flush();
        zOut.finish();
        zOut.close();

        return bzOut.toByteArray();
    }

    /**
     * Reads every setting from the environment map, builds the HtmlEmail, collects recipients and
     * attachments through MailAction, sends the mail and then runs afterSend. exitValue becomes 0
     * once the send block completes without an EmailException, even when sending was skipped for
     * missing attachments. A missing server, an empty To list or an EmailException leave exitValue
     * unchanged.
     */
    @Override
    public int exec() throws Exception {

        Map<String, String> envMap = pb.environment();

        // Boolean.valueOf is true only for "true" in any letter case; a missing variable means
        // false.
        boolean enableSSL = Boolean.valueOf(envMap.get("mail_ssl"));
        boolean enableTLS = Boolean.valueOf(envMap.get("mail_tls"));
        String attachStrategy = envMap.get("mail_attach_send");
        FortifyUtil util = new FortifyUtil();

        // e-mail variable
        String mailServer = envMap.get("mail_server");
        String mailPort = envMap.get("mail_port");
        String mailUser = envMap.get("mail_user");
        String mailPasswrod = envMap.get("mail_password");
        String mailtoPath = util.doSkipFortifyCheck(envMap.get("mail_to_path"));
        String mailtoList = envMap.get("mail_to_list");
        String mailcctoList = envMap.get("mail_cc_to_list");

        String mailbcctoList = envMap.get("mail_bcc_to_list");
        String mailAttachPath = util.doSkipFortifyCheck(envMap.get("mail_attach_path"));
        String mailSubject = envMap.get("mail_subject");
        String mailContent = util.doSkipFortifyCheck(envMap.get("mail_content"));
        String mailFrom = envMap.get("mail_From");

        // MOVE, DEL
        String moveAct = envMap.get("move_act");
        String movePath = util.doSkipFortifyCheck(envMap.get("move_path"));

        String mechanisms = envMap.get("mechanisms");
        String ntlmdomain = envMap.get("ntlmdomain"); // Exchange Server

        // A trailing ":v2" or ":V2" is cut off, e.g. "CORP:v2" becomes "CORP", and the flag later
        // disables NTLMv1.
        boolean bNtlmV2 = false;
        if(ntlmdomain != null && (ntlmdomain.endsWith(":v2") || ntlmdomain.endsWith(":V2"))) {
            bNtlmV2 = true;
            ntlmdomain = ntlmdomain.substring(0, ntlmdomain.length()-3);
        }

        // S/MIME signature
        boolean bSignature = "true".equalsIgnoreCase(envMap.get("signature"));
        String keystorePath = envMap.get("keystore_path");
        String keystorePassword = envMap.get("keystore_password");
        String keystoreType = envMap.get("keystore_type");
        if (keystoreType == null || keystoreType.length() == 0) {
            keystoreType = "PKCS12";
        }

        // A missing or non-numeric port leaves port null, so the plain SMTP port is not set here;
        // the SSL port is set from the raw string instead.
        Integer port = null;
        try {
            port = Integer.valueOf(mailPort);
        } catch (NumberFormatException e) {

        }

        mprocess = new AbstractJCSRunner.MonitorProcess("MailRunner");

        HtmlEmail mail = new HtmlEmail();

        if (enableSSL) {
            mail.setSSL(true);
        }

        if (enableSSL && mailPort != null) {
            mail.setSslSmtpPort(mailPort);
        } else if (!enableSSL && port != null) {
            mail.setSmtpPort(port.intValue());
        }

        if (enableTLS) {
            mail.setTLS(true);
        }

        // Recipients, content and attachments are processed only when a server is given; otherwise
        // a log line is written and exitValue is returned unchanged.
        if (mailServer != null && mailServer.length() > 0) {
            mail.setHostName(mailServer);

            outputLog = outputLog + newline + "Send host: " + mailServer;
            outputLog = outputLog + newline + "User: " + mailUser;

            // Authentication is configured only when both user and password are non-empty.
            if (mailUser != null && mailUser.length() > 0) {
                if (mailPasswrod != null && mailPasswrod.length() > 0) {
                    mail.setAuthentication(mailUser, mailPasswrod);

                    // This host gets TLS switched on regardless of mail_tls.
                    if ("smtp.gmail.com".equals(mailServer)) {
                        mail.setTLS(true);
                    }
                    outputLog = outputLog + newline + "User: " + mailUser;

                    mail.setAuthenticator(new DefaultAuthenticator(mailUser, mailPasswrod));
                }
            }

            mail.setCharset("UTF-8");

            if (mailFrom != null && mailFrom.length() > 0) {
                mail.setFrom(mailFrom);
            } else {
                // Fallback sender used when mail_From is empty.
                mail.setFrom("noreply@sender.example", "Trinity System");
            }

            // set mail subject
            mail.setSubject(mailSubject);

            if (mailContent == null || mailContent.length() == 0) {
                mailContent = "";
            }

            MailAction mailAct = new MailAction();
            // Each MailAction call below is wrapped in setOutputLog and getOutputLog, so its
            // messages join this runner's log in order.
            mailAct.setOutputLog(outputLog);

            // To accounts
            List<String> mailList = mailAct.readSendMailAccount(mailtoPath, mailtoList, false);
            outputLog = mailAct.getOutputLog();
            // Without any valid To address the run stops before attachments are read or files
            // moved.
            if (mailList.size() == 0) {
                outputLog = outputLog + newline + "Error: Mail To Account is Zero. not send mail. ";
                return exitValue;
            } else {
                outputLog = outputLog + newline + "Send Mail list: " + mailList.toString();
            }

            // add To
            for (String to : mailList) {
                mail.addTo(to);
            }

            // cc To - mailcctoList
            mailAct.setOutputLog(outputLog);
            // Reads the same file as the To list but takes the part after "[CC]"; without a file,
            // mail_cc_to_list is parsed.
            List<String> mailCCList = mailAct.readSendMailAccount(mailtoPath, mailcctoList, true);
            outputLog = mailAct.getOutputLog();
            if (mailCCList.size() != 0) {
                outputLog = outputLog + newline + "Send Mail CC list: " + mailCCList.toString();
                for (String to : mailCCList) {
                    mail.addCc(to);
                }
            }

            // bcc To - mailbcctoList
            mailAct.setOutputLog(outputLog);
            // BCC addresses come only from mail_bcc_to_list, because the path is null; any "[CC]"
            // in that list keeps only the part before it.
            List<String> mailBCCList = mailAct.readSendMailAccount(null, mailbcctoList, false);
            outputLog = mailAct.getOutputLog();
            if (mailBCCList.size() != 0) {
                outputLog = outputLog + newline + "Send Mail BCC list: " + mailBCCList.toString();
                for (String to : mailBCCList) {
                    mail.addBcc(to);
                }
            }

            // parser content
            List<String> ctnList = mailAct.parseContent(mailContent);
            // Field 4 is the inline body; placeholders are counted in it before a body file may
            // replace it.
            mailContent = ctnList.get(4);

            // set mail content
            Map<String, Integer> idxMap = mailAct.attachContextIndex(mailContent);

            mailAct.setOutputLog(outputLog);
            Map<File, Object> attachMap = mailAct.readAttachContent(mailAttachPath, attachStrategy);

            Map<File, String> encodeMap = mailAct.getEncodeingMap();
            List<File> zipList = mailAct.getZipFile();
            outputLog = mailAct.getOutputLog();
            // add attach files
            Set<File> fileSet = attachMap.keySet();

            File tempCtnF = new File(ctnList.get(1));
            String selCtnPath = ctnList.get(0);
            // A body file replaces the inline body only when field 0 is "true" and the file
            // exists; if reading fails, the inline body is kept.
            if ("true".equals(selCtnPath) && tempCtnF.exists()) {
                Map<String, Object> ctnMap = mailAct.readFile(tempCtnF);
                outputLog = mailAct.getOutputLog();
                if (ctnMap != null) {
                    // platform default charset
                    mailContent = new String((byte[]) ctnMap.get("CONTENT"));
                }
            }

            // index numbers every file in attachMap order, whether it is pasted, zipped or
            // attached, so "attach2" always means the second collected file.
            int index = 1;
            for (File f : fileSet) {
                // check index attach context if true no need have attach file
                // attach1, attach2

                String charset = encodeMap.get(f);
                boolean isBinary = "binary".equalsIgnoreCase(charset);

                String content = "";
                if (!isBinary) {
                    content = (String) attachMap.get(f);
                }

                String attach = "attach" + index;

                // A text file referenced as "${attachN}" is pasted into the body as many times as
                // the placeholder appears, and it is neither attached nor zipped. This applies
                // only with an inline body (field 0 "false") and never to "binary" files, whose
                // placeholders stay in the text.
                if (idxMap.containsKey(attach) && !isBinary && "false".equals(selCtnPath)) {
                    int count = idxMap.get(attach).intValue();
                    for (int i = 0; i < count; i++) {
                        mailContent = replaceAttach(mailContent, attach, content);
                    }
                    zipList.remove(f);

                    // no need add attach file to email
                    index++;
                    continue;
                }

                // Zip-flagged files are left for the single archive built after this loop.
                if (zipList.contains(f)) {
                    index++;
                    continue;
                }

                outputLog = outputLog + newline + "[INFO] Attach file: " + f.getPath() + newline;

                String encoding = "UTF-8";
                // The file name is MIME-encoded as UTF-8 with base64 ("B") for use in headers; the
                // description is that encoded name up to its last '.'.
                String fileName = MimeUtility.encodeText(f.getName(), encoding, "B");
                String desc = "";
                if (fileName.indexOf(".") != -1) {
                    desc = fileName.substring(0, fileName.lastIndexOf("."));
                } else {
                    desc = fileName;
                }
                if (isBinary) {
                    // For "binary" files attachMap holds a byte[], as stored by attachTrueOrFalse
                    // or attachStrategy.
                    byte[] b = (byte[]) attachMap.get(f);
                    mail.attach(new ByteArrayDataSource(b, "application/txt"), fileName, desc,
                            EmailAttachment.ATTACHMENT);
                } else {
                    // Text attachments are re-encoded with the charset configured for that file,
                    // or the platform default when that charset is unsupported.
                    byte[] textBytes;
                    try {
                        textBytes = content.getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        textBytes = content.getBytes();
                    }
                    mail.attach(new ByteArrayDataSource(textBytes,
                            "application/txt"), fileName, desc, EmailAttachment.ATTACHMENT);
                }

                index++;
            }

            // create zip file
            if (zipList.size() > 0) {
                byte[] b = createZipData(zipList, attachMap);
                outputLog = outputLog + newline + "[INFO] Attach Zip file: " + "data.zip" + newline;
                mail.attach(new ByteArrayDataSource(b, "application/text"), "data.zip",
                        "Trinity Attach File", EmailAttachment.ATTACHMENT);
            }

            // An empty body becomes "<html/>", so setHtmlMsg always receives a non-empty value.
            if (mailContent == null || mailContent.trim().isEmpty()) {
                mailContent = "<html/>";
            }
            mail.setHtmlMsg(mailContent);
            // With sendpartial, JavaMail delivers to the accepted recipients even if some are
            // rejected and reports the rejects in an SMTPSendFailedException, which send and
            // sendWithSign inspect.
            mail.getMailSession().getProperties().setProperty("mail.smtp.sendpartial", "true");

            // NTLM settings are applied only when both mechanisms and a domain are set.
            if (mechanisms != null && !mechanisms.isEmpty() && ntlmdomain != null && !ntlmdomain.isEmpty()) {
                outputLog = outputLog + newline + "Auth: NTLM";
                outputLog = outputLog + newline + "NTLM Domain: " + ntlmdomain;

                mail.getMailSession().getProperties().setProperty("mail.smtp.auth.mechanisms",
                        mechanisms);
                mail.getMailSession().getProperties().setProperty("mail.smtp.auth.ntlm.domain",
                        ntlmdomain);

                if(bNtlmV2) {
                    mail.getMailSession().getProperties().setProperty("mail.smtp.auth.ntlm.disableNTLMv1", "true");
                }

            }

            if (enableSSL) {
                mail.getMailSession().getProperties().setProperty("mail.smtp.ssl.enable", "true");
            }

            // This total is compared with the rejected count to tell a partial failure from a
            // complete one.
            int total = mailList.size() + mailCCList.size() + mailBCCList.size();
            // register mail content handlers
            try {
                // Registers content handlers for HTML, XML, plain text, multipart and
                // message/rfc822 in the default activation command map before the message is
                // built, so its MIME parts can be written.
                MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
                CommandMap.setDefaultCommandMap(mc);

                // If an attach path is configured but no file was collected, nothing is sent;
                // afterSend still runs on the empty set, and exitValue still becomes 0.
                if ((mailAttachPath.length() != 0) && (attachMap.size() <= 0)) {
                    outputLog = outputLog + newline + "No attach file, mail not send.";
                } else {
                    // Signing needs the signature flag plus both a keystore path and a password;
                    // otherwise the unsigned send is used.
                    if (bSignature && keystorePath != null && keystorePassword != null) {
                        sendWithSign(mail, keystorePath, keystorePassword, keystoreType, total);
                    } else {
                        send(mail, total);
                    }
                    outputLog = outputLog + newline + "Send Mail Finish";
                }

                mailAct.setOutputLog(outputLog);

                // Runs after a send or a skipped send; pasted, zipped and attached files are all
                // moved or deleted, since fileSet holds every collected file.
                mailAct.afterSend(moveAct, movePath, fileSet);
                // Field 3 "true" deletes the body file named in field 1.
                if ("true".equals(ctnList.get(3))) {
                    tempCtnF.delete();
                }
                outputLog = mailAct.getOutputLog();

                exitValue = 0;
            } catch (EmailException e) {
                // The stack trace goes into the log instead of propagating, and exitValue keeps
                // its earlier value.
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                PrintWriter out = new PrintWriter(bOut);
                e.printStackTrace(out);
                out.flush();

                outputLog = outputLog + newline + new String(bOut.toByteArray());

                out.close();
                bOut.close();
            }
        } else {
            outputLog = outputLog + newline + "Send host is null, Please set your SMTP server.";
        }

        return exitValue;
    }

    private void send(HtmlEmail mail, int total) throws EmailException {
        try {
            mail.send();
        } catch (EmailException e) {
            Throwable t = e.getCause();
            if (t instanceof SMTPSendFailedException) {
                if (((SMTPSendFailedException) t).getInvalidAddresses() == null
                        || total == ((SMTPSendFailedException) t).getInvalidAddresses().length) {
                    throw e;
                }

                String ivAddress = "Invalid Addresses:[";
                for (Address address : ((SMTPSendFailedException) t).getInvalidAddresses()) {
                    ivAddress += address + ", ";
                }
                // Drops the ", " after the last address.
                ivAddress = ivAddress.substring(0, ivAddress.length() - 2);
                ivAddress += "]";
                outputLog += newline + ivAddress;
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds the message through Commons Email, then wraps it in an S/MIME signature made with the
     * keystore's first alias; the key is read with the keystore password. Every failure, including
     * all recipients being invalid, is wrapped into an EmailException with the message "Send
     * signed mail failed:".
     */
    private void sendWithSign(HtmlEmail mail, String keystorePath, String password, String keystoreType, int total)
            throws EmailException {
        try {
            mail.buildMimeMessage();
            MimeMessage mimeMessage = mail.getMimeMessage();
            // Saving here fixes the headers and body that the signature will cover.
            mimeMessage.saveChanges();
            KeyStore ks = KeyStore.getInstance(keystoreType);
            try (FileInputStream fis = new FileInputStream(keystorePath)) {
                ks.load(fis, password.toCharArray());
            }

            // Only the first alias that aliases() returns is used, even if the keystore holds
            // several entries.
            String alias = ks.aliases().nextElement();
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

            // SHA256withRSA through the "BC" provider registered in the static block; this needs
            // an RSA private key.
            ContentSigner contentSigner =
                    new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey);
            DigestCalculatorProvider digestProvider =
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            SignerInfoGenerator signerInfoGenerator =
                    new JcaSignerInfoGeneratorBuilder(digestProvider)
                            .build(contentSigner, new JcaX509CertificateHolder(cert));

            SMIMESignedGenerator gen = new SMIMESignedGenerator();
            gen.addSignerInfoGenerator(signerInfoGenerator);
            // The signer certificate is embedded so that recipients can verify the signature
            // without a separate copy.
            gen.addCertificates(new JcaCertStore(Arrays.asList(cert)));
            MimeMultipart signedMultipart = gen.generate(mimeMessage);

            // The signed multipart replaces the content, and saveChanges runs again so the headers
            // match it before Transport sends the message.
            mimeMessage.setContent(signedMultipart, signedMultipart.getContentType());
            mimeMessage.saveChanges();

            try {
                Transport.send(mimeMessage);
            } catch (MessagingException e) {
                // The exception may be the SMTPSendFailedException itself or wrap it, so both are
                // checked; partial rejection is then logged the same way as in send.
                Throwable cause = e instanceof SMTPSendFailedException ? e : e.getCause();
                if (cause instanceof SMTPSendFailedException) {
                    SMTPSendFailedException sfe = (SMTPSendFailedException) cause;
                    Address[] invalid = sfe.getInvalidAddresses();
                    if (invalid == null) {
                        throw e;
                    }

                    if (total == invalid.length) {
                        throw new EmailException("All recipients invalid", e);
                    }

                    String ivAddress = "Invalid Addresses:[";
                    for (Address address : invalid) {
                        ivAddress += address + ", ";
                    }
                    ivAddress = ivAddress.substring(0, ivAddress.length() - 2);
                    ivAddress += "]";
                    outputLog += newline + ivAddress;
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            throw new EmailException("Send signed mail failed:", e);
        }
    }

    /**
     * Runs exec once with a fixed sample configuration passed through setEnvVar, then prints the
     * collected log and the exit value.
     */
    public static void main(String[] args) {
        RunnerSendMail mail = new RunnerSendMail();
        try {
            Map<String, String> envMap = new HashMap<String, String>();
            envMap.put("mail_ssl", "false");
            envMap.put("mail_server", "example.com");
            envMap.put("mail_attach_send", "true");
            envMap.put("mail_to_path", "C:/tmp_file/account.txt");
            envMap.put("mail_attach_path", "");
            envMap.put("mail_subject", "AAA中文");
            envMap.put("mail_content",
                    "true;C:/tmp_file/html/temp.html;false;BBB ${attach1} attatch context 中文");
            envMap.put("move_act", "MOVE");
            envMap.put("move_path", "mail/complete/2012-12-11");
            envMap.put("keystore_path", "C:/tmp_file/key/trinity.p12");
            envMap.put("keystore_password", "KEYSTORE_PASSWORD");
            envMap.put("signature", "false");
            mail.setEnvVar(envMap);
            mail.exec();
            System.out.println(mail.getOutputLog());
            System.out.println(mail.getExitValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
