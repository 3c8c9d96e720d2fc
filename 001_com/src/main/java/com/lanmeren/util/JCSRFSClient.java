/*
 * Client for a remote file service: it connects over a plain or TLS socket, describes the files
 * and columns it wants, and receives their rows as length-prefixed column values. Both directions
 * are zlib-compressed, JSON requests are written as raw UTF-8, and replies are read back by
 * counting braces. A single execute call walks the stages VERSION, META_INFO, TRANSFER_FILES and
 * END in order. Received rows go into a concurrent queue that another thread can drain with
 * hasRecord and poll while execute runs. Once execute returns or fails, terminated is set and the
 * client cannot run again.
 */
package com.lanmeren.util;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMByteLenConverter;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JCSRFSClient implements AutoCloseable {

    private Log log = Log.logFor( JCSRFSClient.class ) ;

    /**
     * Marks the end of a message or transfer; read() returns -1 at end of stream, and (byte) -1
     * equals this value, so a closed stream also stops the loops that compare against it.
     */
    private static final byte END_OF_TRANSFER = (byte) 0xFF;

    public static final String FORMAT_CSV = "csv";
    public static final String FORMAT_FIXED_CHAR = "fixed_char";

    /**
     * The server's first reply must carry one of these versions, or execute throws.
     */
    public static final Set<String> JCSRFS_SUPPORT_VERSIONS = new HashSet<>( Arrays.asList("1.0") );
    public static final Set<String> JCSRFS_SUPPORT_FORMATS = new HashSet<>( Arrays.asList("csv", "fixed_char") );

    /**
     * Volatile so that threads polling isAlive see the value set in execute's finally block.
     */
    private volatile boolean terminated = false ;

    private final Socket socket ;

    private final String fileFormat;
    private final List<DMMetaColumn> metaColumns;
    private final List<String> fileTargets;
    private final Properties properties; //Remote Server Properties

    /**
     * Filled by processTransferFiles and drained by poll; a concurrent queue lets a consumer
     * thread poll while the transfer is running.
     */
    private final Queue<IDMRecord> records = new ConcurrentLinkedQueue<>() ;

    private final DMByteLenConverter converter = new DMByteLenConverter(); // ByteLen utility 

    /**
     * The format is checked before any socket exists; the socket is created unconnected, and
     * execute connects it.
     */
    public JCSRFSClient(String fileFormat, List<DMMetaColumn> metaColumns, List<String> fileTargets, Properties properties , boolean useSSL) throws Exception {
        if ( !JCSRFS_SUPPORT_FORMATS.contains( fileFormat ) )
            throw new RuntimeException( "Unsupported file format : " + fileFormat );

        this.fileFormat = fileFormat;
        this.metaColumns = metaColumns;
        this.fileTargets = fileTargets;
        this.properties = properties;

        if( useSSL ) {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The trust managers come from getTrustManager with a null keystore, i.e. the
            // platform's default trust store.
            sslContext.init(null, getTrustManager(null), new SecureRandom());
            socket = sslContext.getSocketFactory().createSocket();
        } else
            socket = new Socket();
    }

    public boolean hasRecord(){
        return !records.isEmpty();
    }

    public IDMRecord poll(){
        return records.poll();
    }

    public boolean isClosed(){
        return socket.isClosed();
    }

    public boolean isTerminated(){
        return terminated ;
    }

    /**
     * True only while the socket is open and execute has not finished.
     */
    public boolean isAlive(){
        if ( !isClosed() && !isTerminated() )
            return true ;
        return false ;
    }

    /**
     * Synchronized, so concurrent calls run one at a time; any call after the first finishes
     * throws because terminated is then set.
     */
    public synchronized void execute( String host, int port ) throws IOException {
        if ( terminated )
            throw new RuntimeException( "Already terminated." ) ;

        socket.connect( new InetSocketAddress( host, port ) );

        // The deflater uses sync flush so that each flush pushes the compressed request to the
        // server; closing these streams at the end also closes the socket.
        try ( BufferedInputStream bis = new BufferedInputStream( new InflaterInputStream( socket.getInputStream() ) );
              BufferedOutputStream bos = new BufferedOutputStream( new DeflaterOutputStream( socket.getOutputStream() , true) ); ) {

            Stage stage = Stage.init();

            // default handshake protocol
            Map<String, Object> helloMsg = new LinkedHashMap<>();
            helloMsg.put( "status", "open" );
            // The client speaks first; the server answers this with its version, which the VERSION
            // stage reads.
            writeSimpleJSONRequest( helloMsg, bos );

            loop:
            while (true) {
                switch (stage) {
                    // Each stage reads the server's reply to the previous request, sends the next
                    // request and advances one stage.
                    case VERSION:{
                        Map<String, Object> response = readSimpleJSONResponse(bis);
                        String version = (String) response.get("version");

                        if (! JCSRFS_SUPPORT_VERSIONS.contains(version) )
                            throw new RuntimeException("Not supported JCS Remote File Service version : " + version);

                        // The metadata sends the format, return format "dm", targets, column
                        // definitions and properties, serialised by JsonBuilder.
                        Object metaInfo = getMetaInfo();
                        writeSimpleJSONRequest(metaInfo, bos);

                        stage = stage.nextStage();
                        break;
                    }
                    case META_INFO:{
                        Map<String, Object> response = readSimpleJSONResponse(bis);
                        checkResponse(response) ;

                        Map<String, Object> request = new HashMap<>();
                        request.put("status", "ready");
                        writeSimpleJSONRequest( request, bos ) ;

                        stage = stage.nextStage();
                        break;
                    }
                    // Rows are read until a JSON message or the end marker arrives; the client
                    // then acknowledges with "ready" and waits in END for the final status.
                    case TRANSFER_FILES:{
                        processTransferFiles( bis ) ;

                        Map<String, Object> request = new HashMap<>();
                        request.put("status", "ready");
                        writeSimpleJSONRequest( request, bos ) ;

                        stage = stage.nextStage();
                        break;
                    }
                    case END:{

                        Map<String, Object> response = readSimpleJSONResponse(bis);
                        checkResponse(response);

                        // just logging
                        try {
                            Number receiveBytes = (Number) response.get("serverWrittenBytes");
                            Number sendBytes = (Number) response.get("serverReadBytes");

                            log.message("Received Bytes : " + receiveBytes + ", Send Bytes : " + sendBytes + ".");
                        } catch (NumberFormatException e){
                        	log.error( e.getMessage() );
                        }

                        // Leaves the loop; the try-with-resources then closes both streams and
                        // with them the socket.
                        break loop;
                    }
                    default:
                        throw new RuntimeException("Abnormally reach the end of jcs rfs protocol comunication.");
                }
            }
        } finally {
            terminated = true ;
        }
    }

    private Map<String, Object> getMetaInfo(){
        Map<String, Object> metaInfo = new HashMap<>();

        metaInfo.put("fileFormat", fileFormat);
        metaInfo.put("returnFormat", "dm");
        metaInfo.put("fileTargets", fileTargets);
        metaInfo.put("metaColumns", metaColumns);
        metaInfo.put("prop", properties);

        return metaInfo;
    }

    /**
     * Drains the rest of an unexpected message up to the end marker into the buffer and returns it
     * as text inside an exception for the caller to throw.
     */
    private RuntimeException readUnexpectedMessage(BufferedInputStream bis, ByteBuffer buffer) throws IOException {
        byte b;
        while ( (b = (byte) bis.read() ) != END_OF_TRANSFER )
            buffer.put(b);
        return new RuntimeException( "Unexpected jcs rfs server response : " + new String( buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8 ) );
    }

    /**
     * Reads one JSON object whose first byte is '{' by counting braces until the matching '}'.
     * Braces inside strings are ignored by tracking quotes and backslash escapes: in {"a":"}"} the
     * inner '}' is inside a string, so reading stops at the last byte. A reply longer than 8192
     * bytes raises BufferOverflowException.
     */
    private Map<String, Object> readSimpleJSONResponse(BufferedInputStream bis) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8192);

        // Peeks one byte with mark and reset so that the brace stays in the stream for the read
        // below.
        bis.mark( 1 );
        byte leftBrace = (byte) bis.read();
        bis.reset();

        if (leftBrace == '{') {
            byte rightBrace = '}';

            // Stores the opening '{', which the count below starts at 1 to account for.
            buffer.put( (byte) bis.read() ); //An object is a collection of key-value pair, so read the first byte.

            int braceCount = 1;
            boolean inString = false;
            boolean escaped = false;
            byte b;
            while ( (b = ( (byte) (bis.read())) ) != END_OF_TRANSFER ){
                buffer.put( b );

                if (inString) {
                    if (escaped)
                        escaped = false;
                    else if (b == '\\')
                        escaped = true;
                    else if (b == '"')
                        inString = false;
                    continue;
                }
                if (b == '"')
                    inString = true;

                //Brace is simply a count meter，only '{' or '}' will be counted.
                if (b == leftBrace)
                    braceCount++;
                else if (b == rightBrace)
                    braceCount--;

                //The end of an object must be counted to '0'.
                if (braceCount == 0)
                    break;
            }

            Map<String, Object> response = (Map<String, Object>) new JsonSlurper().parseText(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8)) ;

            return response ;
        } else if (leftBrace == '['){
            byte rightBrace = ']';

        } else {
            throw readUnexpectedMessage(bis, buffer);
        }

        throw readUnexpectedMessage(bis, buffer);
    }

    /**
     * The JSON is written with no delimiter, so the receiver must find its end itself; the flush
     * pushes it through the sync-flushing deflater.
     */
    private void writeSimpleJSONRequest( Object resquest, OutputStream os ) throws IOException
    {
        String s = new JsonBuilder( resquest ).toString() ;

        os.write( s.getBytes( StandardCharsets.UTF_8 ) );
        os.flush();
    }

    /**
     * Only a status of "error", in any letter case, fails; a reply with no status passes.
     */
    private void checkResponse( Map<String, Object> response){
        if ( "error".equalsIgnoreCase((String) response.get("status")))
            throw new RuntimeException("JCSRFS server response status : error, message : " + response.get("message"));
    }

    /**
     * Column values arrive in metaColumns order, and every columnSize values make one record for
     * the queue. Values in type-8 columns are kept as raw bytes, all others are decoded as UTF-8.
     * A record left partly filled when the transfer ends is not queued.
     */
    private void processTransferFiles(BufferedInputStream bis) throws IOException {
        int columnSize = metaColumns.size();
        
        int currentColumnIndex = 0;
        IDMRecord currentRecord = new DMRecord( columnSize );

        while (true) {
            bis.mark(1);
            byte peek = (byte) bis.read();
            bis.reset();

            // A JSON message at a value boundary ends the transfer, and its status is checked for
            // an error.
            if (peek == '{' || peek == '['){ // mean we have received a json response
                Map<String, Object> response = readSimpleJSONResponse(bis);

                checkResponse( response ) ;

                break ;
            } else if ( peek == END_OF_TRANSFER ){
            	// Consumes the end marker so that the next read starts at the server's following
            	// message.
            	bis.skip( 1 ) ;
                break ;
            } else {
                byte[] columnBytes = readDMColumnBytes( bis );
                
                DMMetaColumn metaColumn = metaColumns.get( currentColumnIndex ) ;
				if ( metaColumn.getType() == 8) // binary column
					currentRecord.addData(columnBytes);
				else
					currentRecord.addData(new String( columnBytes, StandardCharsets.UTF_8 ));
                
                currentColumnIndex++;

                // With 3 columns, values 1 to 3 form the first record, the index returns to 0, and
                // values 4 to 6 form the next.
                if (currentColumnIndex == columnSize) {
                    currentColumnIndex = 0;

                    records.offer(currentRecord);
                    currentRecord = new DMRecord( columnSize );
                }
            }
        }
    }

    /**
     * Each value is a length prefix followed by that many bytes. The peeked first byte tells
     * DMByteLenConverter how many bytes the prefix takes, and because of the reset that byte is
     * read again as part of the prefix. The decoded prefix then gives the value's length.
     */
    private byte[] readDMColumnBytes(BufferedInputStream bis) throws IOException
    {
    	bis.mark( 1 ) ; // mark first byte .
    	byte b = (byte) bis.read() ;
    	bis.reset() ; // reset mark .
    	
        int sizeBytesCount = converter.getByteCount( b );
        
        byte[] sizeBytes = new byte[ sizeBytesCount ] ;
        bis.read( sizeBytes, 0, sizeBytesCount ) ;
        
        int columnBytesCount = converter.byteToInt( sizeBytes ) ;
        
        byte[] columnBytes = new byte[columnBytesCount];
        bis.read(columnBytes, 0, columnBytes.length);
        
        return columnBytes ;
    }

    /**
     * Stages advance strictly in declaration order; calling nextStage on END would throw, but
     * execute leaves the loop at END before that.
     */
    private enum Stage {
        VERSION, META_INFO, TRANSFER_FILES, END ;

        public static Stage init(){
            return VERSION ;
        }

        public Stage nextStage(){
            try {
                return values()[ ordinal() + 1 ];
            } catch ( ArrayIndexOutOfBoundsException e ) {
                throw new RuntimeException( "Reach the end of jcs rfs protocol." ) ;
            }
        }
    }

    // Security Methods 

    protected static TrustManager[] getTrustManager( KeyStore keyStore ) throws KeyStoreException {
        // Returns trust managers of the platform's default algorithm; a null keystore makes the
        // factory use the default trust store.
        TrustManagerFactory factory ;
        try {
            factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        } catch ( NoSuchAlgorithmException e ){
            throw new RuntimeException( e ) ;
        }

        factory.init( keyStore );

        return factory.getTrustManagers();
    }

    /**
     * The returned manager's checks are empty, so any certificate chain passes, and it names no
     * accepted issuers.
     */
    protected static TrustManager[] getTrustAllManager(){
        TrustManager tm = new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // do nothing
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // do nothing
            }
        };
        return new TrustManager[]{ tm };
    }

    @Override
    public void close() throws IOException {
        // Closes only an open socket, so calling close again, or after execute has already closed
        // the socket, does nothing.
        if( socket != null && !socket.isClosed() ) {
            socket.close();
        }
    }
}
