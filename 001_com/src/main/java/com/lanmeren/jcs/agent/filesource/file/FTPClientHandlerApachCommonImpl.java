/*
 * Runs the FTP side of a file source on Apache Commons Net. It connects over plain FTP, implicit
 * FTPS or explicit FTPS, logs in, lists files and holds back those still being written, then
 * downloads, deletes or moves them. The constructor strips query options from the host and picks a
 * default port. connect then builds an FTPUtil, which chooses the transport and opens the control
 * connection, and stores the result in the shared client field. listFiles, deleteFile, moveFile
 * and receiveFile use that client without a null check, so connect must succeed first. Every
 * remote path goes through changeEncodingForFTP before it is sent.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClientHandlerApachCommonImpl extends FTPClientHandler {


	/**
	 * Property key read through PropertyReader. It is used only when no explicit isFTPS flag was
	 * given, and a value of "true" turns on implicit FTPS with default port 990.
	 */
	public static final String FILESOURCE_FTPS = "FTPSTEP_FILESOURCE_FTPS";
	private FTPClient client;
	/**
	 * A null isFTPS means the property decides, and isFTPES is then ignored; see FTPUtil's
	 * constructor.
	 */
	private Boolean isFTPS;
	private Boolean isFTPES;

	/**
	 * FTPS client that trusts the platform's default trust store and reuses the control
	 * connection's TLS session on data sockets.
	 */
	protected class SSLFTPClient extends FTPSClient {
		public SSLFTPClient(boolean isImplicit) {
			super(isImplicit);
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory fall back to the JDK's default trust store.
				// Only the first trust manager it returns is installed.
				tmf.init((KeyStore) null);
				setTrustManager(tmf.getTrustManagers()[0]);
			} catch (GeneralSecurityException e) {
				// Wrapped as unchecked so the constructor needs no throws clause.
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void _prepareDataSocket_(final Socket socket) throws IOException {
			if (socket instanceof SSLSocket) {
				// Reuse the control connection's TLS session for the data connection
				final SSLSession session = ((SSLSocket) _socket_).getSession();
				final SSLSessionContext context = session.getSessionContext();

				if (context == null) {
					return;
				}

				try {
					// Reflects on a private field of the JDK session context. If the field or
					// method is missing, the exception is wrapped in the IOException below and the
					// data connection fails.
					final Field sessionHostPortCache = context.getClass().getDeclaredField("sessionHostPortCache");
					sessionHostPortCache.setAccessible(true);
					final Object cache = sessionHostPortCache.get(context);

					final Method putMethod = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
					putMethod.setAccessible(true);
					Method getHostMethod;
					try {
						// Looks up getPeerHost first and falls back to getHost, because the
						// declared method name differs between socket implementations.
						getHostMethod = socket.getClass().getDeclaredMethod("getPeerHost");
					} catch (final NoSuchMethodException e) {
						getHostMethod = socket.getClass().getDeclaredMethod("getHost");
					}
					getHostMethod.setAccessible(true);
					final Object peerHost = getHostMethod.invoke(socket);

					// Builds the cache key as lower-cased host and port; a peer host "Srv" on port
					// 50021 gives "srv:50021".
					final String key = String.format("%s:%s", peerHost, String.valueOf(socket.getPort()))
							.toLowerCase(Locale.ROOT);
					// Registers the control session under the data socket's host:port, so the data
					// socket's handshake can resume that session instead of starting a new one.
					putMethod.invoke(cache, key, session);

				} catch (final Exception e) {
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Picks plain FTP, implicit FTPS or explicit FTPS, opens the connection, and exposes
	 * certExpired for connect to check afterwards.
	 */
	protected class FTPUtil {
		private FTPClient ftpClient = null;
		private boolean certExpired = false;
		private boolean enforceFTPS = false;
		private boolean enforceFTPES = false;

		/**
		 * With no explicit flag, FTPES stays off and only the property can turn on implicit FTPS.
		 */
		private FTPUtil(Boolean isFTPS, Boolean isFTPES) {
			if (isFTPS == null) {
				String isFtpStr = PropertyReader.getProperty(FILESOURCE_FTPS);
				enforceFTPS = Boolean.parseBoolean(isFtpStr);
				enforceFTPES = false;
			} else {
				enforceFTPS = isFTPS;
				enforceFTPES = isFTPES;
			}
		}

		public boolean isFTPS() {
			return enforceFTPS;
		}

		public boolean isFTPES() {
			return enforceFTPES;
		}

		private FTPClient createFTPClient(String host, Integer port) throws SocketException, IOException {
			FTPClient ftpClient = new FTPClient();
			JCSLog.log(3, FTPUtil.class, "Test connection, use FTP");

			// ftpServerEncoding is the outer handler's field, so any serverencoding option parsed
			// from the host applies here.
			ftpClient.setControlEncoding(ftpServerEncoding);
			if (port == null) {
				ftpClient.connect(host);
			} else {
				ftpClient.connect(host, port);
			}
			return ftpClient;
		}

		private FTPClient createFTPSClient(String host, Integer port, boolean isImplicit) throws SocketException, IOException {
			if (isImplicit)
				JCSLog.log(3, FTPUtil.class, "Test connection, use FTPS Implicit TLS");
			// Reset on each attempt so that the implicit attempt's result does not leak into the
			// explicit retry.
			certExpired = false;
			// This sets a JVM-wide system property, so it also affects every later TLS connection
			// in the process.
			System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
			SSLFTPClient ftpClient = new SSLFTPClient(isImplicit);
			ftpClient.setControlEncoding(ftpServerEncoding);
			try {

				// If port is null, connect to default port
				if (port == null) {
					ftpClient.connect(host);
				} else {
					ftpClient.connect(host, port);
				}

				// PBSZ 0 must come before PROT P. Together they ask the server to encrypt the data
				// channel as well as the control channel.
				ftpClient.execPBSZ(0);
				ftpClient.execPROT("P");
				ftpClient.enterLocalPassiveMode();

			} catch (SSLException e) {
				// An SSLException leaves the client disconnected. On the implicit attempt, or when
				// the certificate expired, the client is returned and callers detect failure
				// through isConnected() or certExpired; otherwise the exception is rethrown.
				if (ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
				final String errMsg = e.getMessage();
				// Certificate expiry is detected only by searching the exception message text.
				if (errMsg.indexOf("CertificateExpiredException") != -1) {
					JCSLog.log(3, FTPUtil.class, "WARN: " + errMsg);
					certExpired = true;
					return ftpClient;
				}
				// An explicit-TLS failure propagates to the caller. An implicit failure returns a
				// disconnected client so getFTPClient can retry.
				if (!isImplicit) {
					throw e;
				}
			}
			return ftpClient;
		}

		public FTPClient getFTPClient(String host) throws SocketException, IOException {
			return getFTPClient(host, null);
		}

		public FTPClient getFTPClient(String host, Integer port) throws SocketException, IOException {
			// Tries implicit TLS first and falls back to explicit TLS when that connection did not
			// come up. There is no fallback when the certificate expired, since explicit TLS would
			// hit the same certificate.
			if (enforceFTPS) {
				ftpClient = createFTPSClient(host, port, true);
				if (!certExpired && !ftpClient.isConnected()) {
					JCSLog.log(3, FTPUtil.class, "Connection failed, use FTPS Explicit TLS");
					ftpClient = createFTPSClient(host, port, false);
				}
			} else if (enforceFTPES) {
				ftpClient = createFTPSClient(host, port, false);
				if (!ftpClient.isConnected()) {
					JCSLog.log(3, FTPUtil.class, "FTPES Connection failed");
					throw new IOException("FTPES Connection failed");
				}
			} else {
				ftpClient = createFTPClient(host, port);
			}
			return ftpClient;
		}
	}

	/**
	 * Passes a null isFTPS so the property decides the transport, with FTPES off.
	 */
	public FTPClientHandlerApachCommonImpl(String host, String encoding, String ftpServerEncoding) {
		this(host, encoding, ftpServerEncoding, null, false);
	}

	public FTPClientHandlerApachCommonImpl(String host, String encoding, String ftpServerEncoding, Boolean isFTPS, Boolean isFTPES) {
		super();
		this.ip = host;
		this.encoding = encoding;
		this.ftpServerEncoding = ftpServerEncoding;
		this.isFTPS = isFTPS;
		this.isFTPES = isFTPES;
		// Handles host strings carrying options after the first '?'. Only the keys encoding and
		// serverencoding are used, matched case-insensitively, and they override the arguments. A
		// '?' at index 0 is not treated as a separator.
		int idx = host.indexOf("?");
		if (idx > 0) {
			String atr = host.substring(idx + 1, host.length());
			Map<String, String> prop = parseArg(atr);
			for (Map.Entry<String, String> entry : prop.entrySet()) {
				if ("encoding".equalsIgnoreCase(entry.getKey())) {
					this.encoding = entry.getValue();
				} else if ("serverencoding".equalsIgnoreCase(entry.getKey())) {
					this.ftpServerEncoding = entry.getValue();
				}
			}
			host = host.substring(0, idx);
			this.ip = host;
		}
		// The default is 21, or 990 when implicit FTPS is in force. initIpPort receives this
		// default together with the bare host.
		int defPort = 21;
		if (isFTPS == null) {
			String isFtpStr = PropertyReader.getProperty(FILESOURCE_FTPS);
			boolean b = Boolean.parseBoolean(isFtpStr);
			if (b)
				defPort = 990;
		} else {
			if (isFTPS) {
				defPort = 990;
			}
		}
		initIpPort(ip, defPort);
	}

	@Override
	protected String getFTPClientType() {
		return "FTP";
	}

	@Override
	protected void connect(int timeout, String usr, String pwd)
			throws FTPHandlerException {
		try {
			FTPUtil util = new FTPUtil(isFTPS, isFTPES);
			// A negative port means none was set, and the client then connects to the library
			// default port.
			if (port >= 0) {
				client = util.getFTPClient(ip, port);
			} else {
				client = util.getFTPClient(ip);
			}
			// An expired certificate ends connect here only on the FTPS path. On the FTPES path it
			// has already surfaced as an IOException.
			if (util.enforceFTPS && util.certExpired) {
				throw new FTPHandlerException("Failed to connect FTPS: certificate expired.");
			}
			// The timeouts are applied after the control connection is opened, so they govern
			// later operations rather than this connect.
			client.setDefaultTimeout(timeout);
			client.setConnectTimeout(timeout);
			client.setDataTimeout(timeout);
			login(usr, pwd);
		} catch (SocketException e) {
			throw new FTPHandlerException(getErrorLogMessage(
					"Failed to connect", e));
		} catch (IOException e) {
			throw new FTPHandlerException(getErrorLogMessage(
					"Failed to connect", e));
		}
	}

	/**
	 * Fails when login throws, and also when the server's reply to login is not 2xx.
	 */
	private void login(String usr, String pwd) throws FTPHandlerException {
		if (null != client) {
			try {
				client.login(usr, pwd);
			} catch (IOException e) {
				throw new FTPHandlerException(
						getErrorLogMessage("Failed to login as user [" + usr
								+ "] to", e));
			}
			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				try {
					// Close errors are swallowed so the caller sees the login failure with its
					// reply code.
					disconnect();
				} catch (IOException e) {
				}
				throw new FTPHandlerException(getLogMessage(reply
						+ ": failed to login as user [" + usr + "] to"));
			}
		}
	}

	@Override
	protected void setBinary() throws FTPHandlerException {
		if (null != client) {
			try {
				client.setFileType(FTP.BINARY_FILE_TYPE);
			} catch (IOException e) {
				throw new FTPHandlerException(getErrorLogMessage(
						"Failed to set FTP file type to binary in", e));
			}
		}
	}

	@Override
	protected void setLocalPassiveMode() {
		if (null != client) {
			client.enterLocalPassiveMode();
		}
	}

	@Override
	protected void setLocalActiveMode() {
		if (null != client) {
			client.enterLocalActiveMode();
		}
	}

	@Override
	protected void disconnect() throws IOException {
		// disconnect runs in finally, so the socket closes even when the QUIT command fails.
		if (client != null) {
			try {
				client.logout();
			} finally {
				client.disconnect();
			}
		}
	}

	@Override
	protected List<FTPHandlerFile> listFiles(String path,
			FileTitleFilter filter, List<String> nameList) {
		// A null path lists the current working directory.
		FTPFile[] filelist = null;
		try {
			if (path == null) {
				filelist = client.listFiles();
			} else {
				filelist = client.listFiles(path);
			}
		} catch (IOException e) {
			JCSLog.error(FTPClientHandlerApachCommonImpl.class, e);
			// On a listing failure the error is logged and an empty list is returned, with
			// nameList left unchanged.
			return Collections.emptyList();
		}
		if (filelist != null) {
			List<FTPFile> needCheckList = new ArrayList<FTPFile>();
			List<FTPHandlerFile> fhf = new ArrayList<FTPHandlerFile>();
			for (FTPFile fil : filelist) {
				// The filter gets a null directory and the bare name, and directories are always
				// skipped.
				if (filter.accept(null, fil.getName()) && !fil.isDirectory()) {
					needCheckList.add(fil);
				}
			}
			// Only files that pass the size-variant check are converted below.
			needCheckList = filterWaitingFile(path, needCheckList);
			for (FTPFile fil : needCheckList) {
				FTPHandlerFile fhfile = new FTPHandlerFile();
				fhfile.setName(fil.getName());
				fhfile.setSize(fil.getSize());
				fhfile.setTimestamp(fil.getTimestamp().getTimeInMillis());
				// nameList is filled in the same order as the returned list.
				nameList.add(fil.getName());
				fhf.add(fhfile);
			}
			return fhf;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Filter files those are still be writing into
	 *
	 * @param dataSortedFiles
	 *            candidate files, not yet checked whether they are still
	 *            being written into
	 * @return ready files those will be transferred away
	 */
	private List<FTPFile> filterWaitingFile(String path,
			List<FTPFile> dataSortedFiles) {
		// dtrList and tmpList are built in parallel: each wrapper is paired with the FTPFile it
		// wraps.
		List<ApacheFTPFile> dtrList = new ArrayList<ApacheFTPFile>();
		List<FTPFile> tmpList = new ArrayList<FTPFile>();
		for (int x = 0; x < dataSortedFiles.size(); x++) {
			FTPFile fil = dataSortedFiles.get(x);
			dtrList.add(new ApacheFTPFile(null, true, client, path, fil, encoding));
			tmpList.add(fil);
		}

		// Stays 1 when the property is missing or not an integer, because Integer.parseInt throws
		// NumberFormatException for null as well as for bad text.
		int poolSize = 1;
		String poolSizeString = PropertyReader
				.getProperty("FILERECEIVE_FTP_FILECHECKTIME_CONCURRENT_SIZE");
		try {
			poolSize = Integer.parseInt(poolSizeString);
		} catch (NumberFormatException e) {
		}
		FileSizeVariantCheckValidator<ApacheFTPFile> validator =
				new FileSizeVariantCheckValidator<ApacheFTPFile>(dtrList);
		validator.setConcurrentSize(poolSize);
		try {
			if (outputLog != null) {
				outputLog.appendWithTime("FTP File Size Variant Check begin.\n");
			}
			// A false result is only logged. The readiness of each file is still decided below.
			boolean result = validator.startWaitAndClose();
			if (outputLog != null) {
				outputLog.appendWithTime("FTP File Size Variant Check completed"
						+ (result ? "" : ", with some files has not been checked")
						+ ".\n");
			}
		} catch (InterruptedException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			// Restores the interrupt flag and carries on, so files are kept or dropped by whatever
			// readiness they reached before the interrupt.
			Thread.currentThread().interrupt();
		}

		for (ApacheFTPFile fil : dtrList) {
			if (fil.isReady() == false) {
				// Removes the matching FTPFile from the copy, which leaves only ready files in the
				// result.
				tmpList.remove(fil.getFile());
				if (outputLog != null) {
					outputLog.append("Pass downloading ftp file["
							+ fil.getFileName() + "].\n");
				}
			}
		}
		return tmpList;
	}

	@Override
	protected boolean deleteFile(String filename) throws FTPHandlerException {
		try {
			// The method never returns false. A refused delete is logged and thrown.
			if (!client.deleteFile(changeEncodingForFTP(filename))) {
				String msg = getLogMessage("Failed to delete file ["
						+ filename + "] in");
				JCSLog.error(FTPClientHandlerApachCommonImpl.class, msg);
				throw new FTPHandlerException(msg);
			}
			JCSLog.log(3, FTPClientHandlerApachCommonImpl.class,
					getLogMessage("Deleted file [" + filename + "] in"));
		} catch (IOException e) {
			String msg = getErrorLogMessage(
					"Failed to delete file [" + filename + "] in", e);
			JCSLog.error(FTPClientHandlerApachCommonImpl.class, msg);
			throw new FTPHandlerException(msg);
		}
		return true;
	}

	@Override
	protected boolean moveFile(String delimiter, String oldfile,
			String newpath, String newfile) throws FTPHandlerException {
		// With a target directory, the file moves into it; without one, it is renamed in place to
		// newfile.
		if (newpath != null && newpath.trim().length() > 0) {
			boolean exist = false;
			// For example, newpath "/out", delimiter "/" and newfile "a.txt" give the target
			// "/out/a.txt".
			String targetFile = newpath + delimiter + newfile;
			try {
				exist = checkFileExists(targetFile);
			} catch (IOException e) {
				String excpMsg = getErrorLogMessage("Move File: Failed on check target file exists ["
										+ targetFile + "] in", e);
				throw new FTPHandlerException(excpMsg);
			}
			if (exist) {
				JCSLog.log(3, FTPClientHandlerApachCommonImpl.class,
						getLogMessage("Move File: target file [" + targetFile
								+ "] exists in"));
				try {
					// Clears an existing target so the rename can succeed. The reply code of DELE
					// is not inspected.
					client.dele(changeEncodingForFTP(targetFile));
					JCSLog.log(3, FTPClientHandlerApachCommonImpl.class,
							getLogMessage("Move File: deleted exist target file ["
									+ targetFile + "]  in"));
				} catch (IOException e) {
					String excpMsg = getErrorLogMessage(
							"Move File: Failed on delete exist target file ["
									+ targetFile + "] in", e);
					throw new FTPHandlerException(excpMsg);
				}
			}
			try {
				// The RNFR reply is only logged; a rejected RNFR shows up as a failing RNTO reply.
				int frCode = client.rnfr(changeEncodingForFTP(oldfile));
				JCSLog.log(3, FTPClientHandlerApachCommonImpl.class,
						getLogMessage(frCode + " move file from [" + oldfile
								+ "] in"));
			} catch (IOException e) {
				String excpMsg = getErrorLogMessage(
						"Move File: Failed on move file from [" + oldfile + "] in",
						e);
				throw new FTPHandlerException(excpMsg);
			}

			boolean movefile;
			try {
				int toCode = client.rnto(changeEncodingForFTP(targetFile));
				JCSLog.log(3, FTPClientHandlerApachCommonImpl.class,getLogMessage(toCode + " move file to ["
								+ targetFile + "] in "));
				// Success means a reply from 200 through 300, or 350. For example, 250 counts as
				// moved and 550 does not.
				movefile = ((toCode >= 200) && (toCode <= 300))
						|| (toCode == FTPReply.FILE_ACTION_PENDING);
			} catch (IOException e) {
				String excpMsg = getErrorLogMessage(
						"Move File: Failed to move file from [" + oldfile
								+ "] to [" + targetFile + "] in", e);
				throw new FTPHandlerException(excpMsg);
			}
			// When the first rename fails, the target directory is assumed missing, so newpath is
			// created as a single MKD and the rename is retried. If MKD fails, for instance
			// because the directory exists, the move fails.
			if (!movefile) {
				boolean makedir = false;
				try {
					makedir = client.makeDirectory(changeEncodingForFTP(newpath));
					JCSLog.log(3,
							FTPClientHandlerApachCommonImpl.class,
							getLogMessage("Move File: create directory ["
									+ newpath + "]  in"));
				} catch (IOException e) {
					String excpMsg = getErrorLogMessage(
							"Move File: Failed to create directory [" + newpath
									+ "] in", e);
					throw new FTPHandlerException(excpMsg);
				}
				if (!makedir) {
					String excpMsg = getLogMessage("Move File: Failed to create directory ["
									+ newpath + "] in");
					throw new FTPHandlerException(excpMsg);
				}
				try {
					movefile = client.rename(changeEncodingForFTP(oldfile), changeEncodingForFTP(targetFile));
				} catch (IOException e) {
					String excpMsg = getErrorLogMessage(
							"Move File: Failed to move file from [" + oldfile
									+ "] to [" + targetFile + "] in", e);
					throw new FTPHandlerException(excpMsg);
				}
				if (!movefile) {
					String excpMsg = getLogMessage("Failed to move file ["
							+ oldfile + "] to directory [" + newpath + "] in");
					throw new FTPHandlerException(excpMsg);
				}
			}
		} else {
			boolean movefile;
			try {
				// newfile is used as the whole target path, relative to the server's current
				// directory.
				movefile = client.rename(changeEncodingForFTP(oldfile), changeEncodingForFTP(newfile));
			} catch (IOException e) {
				String excpMsg = getErrorLogMessage(
						"Move File: Failed to move file from [" + oldfile
								+ "] to [" + newfile + "] in", e);
				throw new FTPHandlerException(excpMsg);
			}
			if (!movefile) {
				String excpMsg = getLogMessage("Failed to move file ["
						+ oldfile + "] to directory[" + newpath + "] in",
						"May not have access right.");
				throw new FTPHandlerException(excpMsg);
			}
		}
		return true;
	}

	/**
	 * Probes for the file by starting a download. A null stream or a 550 reply counts as absent.
	 */
	private boolean checkFileExists(String filePath) throws IOException {
		InputStream in = client.retrieveFileStream(changeEncodingForFTP(filePath));
		int retrunCode = client.getReplyCode();
		boolean exists = in != null && retrunCode != FTPReply.FILE_UNAVAILABLE;
		if (in != null) {
			// finish the pending transfer so the control connection stays usable
			in.close();
			// The stream is closed before completePendingCommand reads the transfer's final reply,
			// which keeps the control connection in sync for the next command.
			client.completePendingCommand();
		}
		return exists;
	}

	@Override
	protected boolean receiveFile(String input, String output, long timestamp)
			throws FTPHandlerException {
		// Creates or truncates the local output file before the transfer starts.
		File tempFile = new File(output);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(tempFile);
			// Uses a 256 KiB local write buffer, plus a 1 MiB buffer set on the client for the
			// transfer.
			bos = new BufferedOutputStream(fos, 256 * 1024);
			client.setBufferSize(1048576);
			if (!client.retrieveFile(changeEncodingForFTP(input), bos)) {
				throw new FTPHandlerException(getLogMessage(client.getReplyCode()
						+ ": failed to download file[" + input + "] from"));
			}
		} catch (FileNotFoundException e) {
			String excpMsg = getErrorLogMessage(
					"Failed to download file, output file not found ["
							+ output + "] from", e);
			throw new FTPHandlerException(excpMsg);
		} catch (IOException e) {
			String excpMsg = getErrorLogMessage("Failed to download file["
					+ input + "] from", e);
			throw new FTPHandlerException(excpMsg);
		} finally {
			// Flushing and closing bos also closes fos. An exception thrown here replaces any
			// exception already thrown from the try block.
			if (null != bos) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					throw new FTPHandlerException(getErrorLogMessage(
							"Failed to write output file [" + output + "] for download from", e));
				}
			}
		}
		return true;
	}

	/**
	 * Encodes the path with the platform default charset and decodes the bytes as encoding. For
	 * example, with a UTF-8 default and ISO-8859-1 encoding, "é" (bytes C3 A9) becomes "Ã©". An
	 * unsupported encoding returns the path unchanged.
	 */
	private String changeEncodingForFTP(String path) {
		try {
			return new String(path.getBytes(), encoding);
		} catch (UnsupportedEncodingException e) {
			return path;
		}

	}
}
