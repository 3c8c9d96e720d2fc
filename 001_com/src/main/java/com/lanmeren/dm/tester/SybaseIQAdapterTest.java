/*
 * A test client for a line-based command protocol over a TCP socket. connect must run first: it
 * stores the socket streams in fields that every other method uses. Commands are single
 * CRLF-terminated lines, and replies are read back through getReply. A .send command announces a
 * txt or zip payload and its byte length, and the payload follows only after the peer replies +OK.
 * main runs one session: it connects, reads a greeting, issues a setup command, serves incoming
 * .send commands until .quit, and then disconnects.
 */
package com.lanmeren.dm.tester;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SybaseIQAdapterTest {

    private Socket socket = null;
    private InputStream in = null;
    private OutputStream out = null;
    /**
     * This buffer is reused for every compressed payload; sendDataInZip resets it first, so only
     * the current payload's bytes are sent.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream(160000);

    //create a socket connection
    public int connect(String server, int port) {
        // Returns -1 if the host cannot be resolved or the connection fails, and 0 otherwise.
        try {

            socket = new Socket(server, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // create the in and out streams
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
        }

        return 0;
    }

    /**
     * Reads one reply line byte by byte. CR is dropped, and LF or end of stream ends the line.
     * Each other byte becomes one char with no charset decoding. At most 128 bytes are read, so a
     * longer line comes back in pieces across calls, and end of stream at once yields an empty
     * string.
     */
    public String getReply() throws IOException {
        StringBuffer sbuf = new StringBuffer();
        try {
            int ch=0;
            for (int i=0;i<128;i++) {
                ch = in.read();
                if (ch == -1)
                    break;
                else if (ch == 0x0d)  //ignore \r
                    ;
                else if (ch == 0x0a) //break for \n
                    break;
                else
                    sbuf.append((char)ch);
            }
            return sbuf.toString();
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }

    public void getHeader() {
        try {
           String reply = null;
           reply = getReply();
           System.out.println(reply);

           out.write(".unloadtask zip iqout.pipe\r\n".getBytes());
           out.flush();

           reply = getReply();
           System.out.println(reply);                  
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void commandQuit() {
        try {
            out.write(".quit\r\n".getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 0 sends ".send txt:<length>:" and mode 1 sends ".send zip:<length>:", both with an
     * empty digest; any other mode writes nothing. The payload is written only if the peer answers
     * exactly +OK, and is otherwise dropped.
     */
    public void commandSend(int length, int mode, byte[] buf) {
        String cmd = null;
        if (mode == 0) {
            cmd = ".send txt:"+length+":\r\n";
        }
        else if (mode == 1) {
            cmd = ".send zip:"+length+":\r\n";
        }
        else {
            return;
        }

        try {
            out.write(cmd.getBytes());
            out.flush();

            String reply = getReply();
            if (reply.equals("+OK")) {
                out.write(buf);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each chunk goes through sendDataInZip, so the peer receives gzipped data. readLine strips
     * the original line endings, and each line is re-terminated with LF alone.
     */
    public void sendFileInTxt(String fname) {        
        File f = new File(fname);       
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr, 0x10000);
            String line;
            StringBuffer sbuf = new StringBuffer();
            for (;;) {
                line = br.readLine();
                if (line == null)
                    break;
                sbuf.append(line).append("\n");
                // A chunk is sent once the buffer passes 0x10000*16 = 1,048,576 chars, so chunks
                // end on line boundaries. An empty file sends nothing.
                if (sbuf.length() > (0x10000*16)) {
                    sendDataInZip(sbuf.toString());
                    sbuf = null;
                    sbuf = new StringBuffer();
                }
            }

            if (sbuf.length() > 0) {
                sendDataInZip(sbuf.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void sendDataInTxt(String data) throws IOException {
        byte[] buf = data.getBytes();
        commandSend(buf.length, 0, buf);
        String reply = getReply();
        System.out.println("Reply After Send:"+reply);
    }

    public void sendDataInZip(String data) throws IOException {
        baos.reset();
        // The length announced to the peer is that of the compressed bytes, not of the text.
        gh.compress(baos, data);
        byte[] buf = baos.toByteArray();
        commandSend(buf.length, 1, buf);

        // This second reply, after the payload, is read even when commandSend skipped the payload.
        String reply = getReply();
        System.out.println("Reply After Send:"+reply);
    }

    /**
     * Serves the peer's commands until .quit. If the .send handler returns -1 the loop stops, but
     * a zero-length send (return 0) lets it continue. Any other line gets "-ERROR unknown command"
     * and ends the session.
     */
    public void receiveData() {
        try {
            String command;            

            // receive the commands sent by the peer until it quits
            while (true) {
                command = getReply();
                System.out.println(command);
                if (command.startsWith(".quit"))
                    break;
                else if (command.startsWith(".send")) {
                    int rc = receiveData(command, in, out);
                    if (rc == -1)
                        break;
                } else {
                    out.write("-ERROR unknown command\r\n".getBytes());
                    out.flush();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a header such as ".send zip:42:abc" by fixed offsets: chars 6–8 give the type (zip),
     * index 10 up to the next colon gives the length (42), and the rest gives the digest (abc),
     * which is only printed. Sends -ERROR and returns -1 for a malformed header, a negative length
     * or an early end of stream. Returns 0 for a zero length without replying. Otherwise it
     * replies +OK before and after the payload and returns the byte count.
     */
    private int receiveData(String cmd, InputStream is, OutputStream out) {
        // command format: .send <type>:<length>:<digest>
        if (cmd.length() < 10 || cmd.indexOf(':', 10) < 0) {
            try {
                out.write("-ERROR\r\n".getBytes());
                out.flush();
            } catch (IOException e1) {
            }
            return -1;
        }
        String type = cmd.substring(6, 9);
        int idx = cmd.indexOf(':', 10);
        String length = cmd.substring(10, idx);
        String digest = cmd.substring(idx+1);

        System.out.println("type="+type+", length="+length+", digest="+digest);

        int readlen = 0;
        try {
            readlen = Integer.parseInt(length.trim());            
        }catch(NumberFormatException ne) {
            ne.printStackTrace();
            try {
                out.write("-ERROR\r\n".getBytes());
                out.flush();
            } catch (IOException e1) {
            }
            return -1;
        }

        if (readlen < 0) {
            try {
                out.write("-ERROR\r\n".getBytes());
                out.flush();
            } catch (IOException e1) {
            }
            return -1;
        }

        if (readlen == 0)
            return 0;

        byte[] buf = null;
        try {
            out.write("+OK\r\n".getBytes());
            out.flush();

            // Reads in pieces of at most 64 KiB and never asks for more than readlen-n, so the
            // next command's bytes stay unread. For readlen 100000, the reads ask for 65536 and
            // then up to 34464.
            byte[] chunk = new byte[Math.min(readlen, 0x10000)];
            ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
            int n = 0, rb;
            while (n < readlen) {
                rb = is.read(chunk, 0, Math.min(chunk.length, (readlen-n)));
                if (rb == -1) {
                    out.write("-ERROR\r\n".getBytes());
                    out.flush();
                    return -1;
                }
                received.write(chunk, 0, rb);
                n+=rb;
            }
            buf = received.toByteArray();

            out.write("+OK\r\n".getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }


        // Another three-letter type is still read and acknowledged, but its bytes are discarded.
        if (type.equals("txt")) {
            String data = new String(buf);
            System.out.println(data);
        }
        else if (type.equals("zip")){
            String data = decompressData(buf);
            System.out.println(data);
        }

        return readlen;        
    }

    private String decompressData(byte[] buf) {
        InputStream is = new ByteArrayInputStream(buf);

        String text = gh.decompress(is);
        return text;
    }

    /**
     * Sends .quit before closing the streams. An IOException at any step skips the remaining
     * closes and only prints its message.
     */
    public void disconnect() {
        try {
            commandQuit();

            out.flush();
            out.close();

            in.close();
            socket.close();

        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }


    public static void main(String[] args) {
        SybaseIQAdapterTest app = new SybaseIQAdapterTest();
        app.connect("192.168.3.64",3048);
        app.getHeader();
        app.receiveData();        
        app.disconnect();
    }

    public class GZIPHandler{

        /**
         * Gzips the string's default-charset bytes into outStream. Closing the gzip stream also
         * closes outStream, which has no effect on a ByteArrayOutputStream, so baos stays usable.
         */
        public void compress(OutputStream outStream,String respMessage) {
            GZIPOutputStream gzos = null;
            try {
                byte[] bytesData = respMessage.getBytes();
                // GZIPOutputStream rejects a buffer size of 0, so an empty message still gets size
                // 1.
                gzos = new GZIPOutputStream(outStream, Math.max(1, bytesData.length));
                gzos.write(bytesData, 0, bytesData.length);
                gzos.finish();
            }catch (IOException e) {
                System.out.println("Exception Occured in Catch Block "+e.getMessage());
            }finally{
                try {
                    if(gzos != null){
                        gzos.close();
                    }
                } catch (IOException e) {
                    System.out.println("Exception Occured in finally block "+e.getMessage());
                }
            }
        }

        /**
         * Inflates the stream and decodes it with the default charset, 1024 chars at a time until
         * read returns -1. On an I/O error, such as a bad gzip header, it returns whatever text
         * was read so far, possibly none.
         */
        public String decompress(InputStream request){
            StringBuffer xmlStr = new StringBuffer();
            GZIPInputStream gzip = null;
            BufferedReader zipReader = null;

            try {
                gzip = new GZIPInputStream(request);
                zipReader = new BufferedReader(new InputStreamReader(gzip));

                char[] chars = new char[1024];
                int len=0;

                while((len=zipReader.read(chars, 0, chars.length)) >= 0){
                    xmlStr.append(chars,0,len);
                }

                chars = null;


            }catch (IOException e) {
                e.printStackTrace();
                System.out.println("Exception Occured in Catch Block "+e.getMessage());
            }finally {
                try {
                    if(gzip != null) gzip.close();
                }catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Exception Occured in finally block "+e.getMessage());
                }
                try {
                    if(zipReader != null) zipReader.close();

                }catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Exception Occured in finally block "+e.getMessage());
                }
            }

            return xmlStr.toString();
        }

    }


    /**
     * The inner class is non-static, so it needs this enclosing instance. Field initializers run
     * before any method, so the send and receive paths can rely on it.
     */
    GZIPHandler gh = new GZIPHandler();
}
