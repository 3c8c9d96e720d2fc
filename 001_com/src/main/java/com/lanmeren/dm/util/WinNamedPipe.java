/*
 * Runs a Windows named-pipe server for sending only, through JNA calls to Kernel32. Call
 * createNamedPipe first, then connect or connectAsync, then the write methods, and finally flush
 * and closeNamedPipe. All of these share the pipe handle, the reusable overlapped write structure
 * with its event, and a text buffer. The buffer gathers small strings and sends them in large
 * writes. bConnected is volatile because connectAsync sets it on a background thread while callers
 * poll isConnected.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.wrapper.DMWrapper;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

public class WinNamedPipe {
	protected WinNT.HANDLE pipe = null;
	protected volatile boolean bConnected = false;
	protected boolean bOverlapped = false;
	/**
	 * The limit counts Java chars, not UTF-8 bytes: 4*1048576 = 4,194,304 chars per batch.
	 */
	protected static int BUFFER_SIZE = 4*1048576;
	/**
	 * The buffer is pre-sized to twice the limit, so appends never grow it.
	 */
	protected StringBuilder dataBuffer = new StringBuilder(BUFFER_SIZE*2);
	protected IntByReference writtenByte = new IntByReference();
	/**
	 * Only created in overlapped mode, and reused by every write, since each write waits for
	 * completion before returning.
	 */
	protected WinBase.OVERLAPPED writeOv = null;
	
	public void setOverlapped(boolean b) {
		bOverlapped = b;
	}
	
	public static void main(String[] args) {
		String PIPE_NAME = "\\\\.\\pipe\\java_pipe";
		test(PIPE_NAME);
	}

	public static void test(String pipeName) {
		WinNamedPipe testObj = new WinNamedPipe();
		testObj.setOverlapped(true);
		WinNT.HANDLE pipe = testObj.createNamedPipe(pipeName, 256*1024);

		if (pipe == WinBase.INVALID_HANDLE_VALUE) {
			throw new RuntimeException("CreateNamedPipe failed");
		}

		System.out.println("Waiting for client...");
		
		testObj.connect();
		System.out.println("Client connected.");
		
		long t1 = System.currentTimeMillis();
		
		IntByReference writtenByte = new IntByReference();

		// Each message is 34 chars. A batch is sent when 123,361 messages (4,194,274 chars) are
		// held, because one more would reach the limit.
		for (int n=0; n<10000000; n++) {
			String message = "Hello from Java Named Pipe Server"+"\n";
			testObj.writeToNamedPipeBuffer(message);
		}
		
		// Taken before flush, so the time of the last partial batch and the wait for the client to
		// read are not counted.
		long t2 = System.currentTimeMillis();
		testObj.flush();
		testObj.closeNamedPipe();
		System.out.println("Spent "+(t2-t1)+"ms");
	}

	/**
	 * Mode 0 gives a byte-stream pipe in blocking mode, and a limit of 1 allows one client. The
	 * out buffer is the given size, the in buffer is 4096 bytes, and the default timeout is used.
	 */
	public WinNT.HANDLE createNamedPipe(String pipeName, int size) {
		if (bOverlapped) {
			pipe = Kernel32.INSTANCE.CreateNamedPipe(
				pipeName,
				WinBase.PIPE_ACCESS_OUTBOUND | WinNT.FILE_FLAG_OVERLAPPED,               
				0,               
				1,               
				size,
				4096,
				0,
				null);
			
			writeOv = new WinBase.OVERLAPPED();
			// The event is manual-reset and starts unsignaled, as GetOverlappedResult needs when
			// it waits on it.
			writeOv.hEvent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);	
		} else {
			pipe = Kernel32.INSTANCE.CreateNamedPipe(
				pipeName,
				WinBase.PIPE_ACCESS_OUTBOUND,               
				0,               
				1,               
				size,
				4096,
				0,
				null);
			
		}

		if (pipe == WinBase.INVALID_HANDLE_VALUE) {
			throw new RuntimeException("CreateNamedPipe failed");
		}

		return pipe;
	}
	
	public void connect() {
		if (bOverlapped) {
			// A new structure and event are made per connect and closed straight after, so writeOv
			// is never disturbed.
			WinBase.OVERLAPPED connectOv = new WinBase.OVERLAPPED();
			connectOv.hEvent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);

			Kernel32.INSTANCE.ConnectNamedPipe(pipe, connectOv);

			// Block until a client has connected
			boolean result = Kernel32Ex.INSTANCE.GetOverlappedResult(pipe, connectOv, new IntByReference(), true);
			Kernel32.INSTANCE.CloseHandle(connectOv.hEvent);

			if (result) {
				bConnected = true;
			}
		} else {
			Kernel32.INSTANCE.ConnectNamedPipe(pipe, null);
			
			// bConnected is set here without checking the result of ConnectNamedPipe.
			bConnected = true;
		}
	}
	
	public void connectAsync() {
		if (bOverlapped) {
			// The thread is a daemon, so a client that never arrives does not keep the JVM alive.
			// Callers poll isConnected to learn when it is ready.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setContextClassLoader(DMWrapper.getLoader());
					WinBase.OVERLAPPED connectOv = new WinBase.OVERLAPPED();
					connectOv.hEvent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);

					Kernel32.INSTANCE.ConnectNamedPipe(pipe, connectOv);

					boolean result = Kernel32Ex.INSTANCE.GetOverlappedResult(pipe, connectOv, new IntByReference(), true);
					Kernel32.INSTANCE.CloseHandle(connectOv.hEvent);

					if (result) {
						bConnected = true;
					}
				}
			});
			th.setDaemon(true);
			th.start();
		} else {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Kernel32.INSTANCE.ConnectNamedPipe(pipe, null);
					
					bConnected = true;
				}
			});
			th.setDaemon(true);
			th.start();
		}
	}
	
	public boolean isConnected() {
		return bConnected;
	}
	
	public void writeToNamedPipe(byte[] data) {
		if (bOverlapped) {
			// GetOverlappedResult with wait=true blocks until the write finishes, so each write is
			// synchronous and writeOv can be reused by the next call.
			if (!Kernel32.INSTANCE.WriteFile(pipe, data, data.length, writtenByte, writeOv)) {
				int err = Kernel32.INSTANCE.GetLastError();
				// ERROR_IO_PENDING only means the write was queued. Any other error fails at once.
				if (err != WinError.ERROR_IO_PENDING) {
					throw new RuntimeException("Write to named pipe failed, error="+err);
				}
			}
			boolean ok = Kernel32Ex.INSTANCE.GetOverlappedResult(pipe, writeOv, writtenByte, true);
			if (!ok) {
				int err = Kernel32.INSTANCE.GetLastError();
				throw new RuntimeException("Write to named pipe failed, error="+err);
			}
		} else {
			boolean ok = Kernel32.INSTANCE.WriteFile(pipe, data, data.length, writtenByte, null);
			if (!ok) {
				int err = Kernel32.INSTANCE.GetLastError();
				throw new RuntimeException("Write to named pipe failed, error="+err);
			}
		}
    }
	
	public void writeToNamedPipe(String message) {
		writeToNamedPipe(message.getBytes(StandardCharsets.UTF_8));
    }
	
	public void writeToNamedPipeBuffer(String message) {
		// Full-buffer case: the held text is sent first and the new message starts the next batch.
		// A message that alone reaches the limit while the buffer is empty is sent directly,
		// unbuffered.
		if (dataBuffer.length()+message.length()>=BUFFER_SIZE) {
			if (dataBuffer.length()==0) {
				writeToNamedPipe(message);
			} else {
				writeToNamedPipe(dataBuffer.toString());
				dataBuffer.setLength(0);
				dataBuffer.append(message);
			}
		} else {
			dataBuffer.append(message);
		}
	}
	

	/**
	 * Same batching rule as the String overload, but appends the builder's chars without
	 * converting it to a String first.
	 */
	public void writeToNamedPipeBuffer(StringBuilder message) {
		if (dataBuffer.length()+message.length()>=BUFFER_SIZE) {
			if (dataBuffer.length()==0) {
				writeToNamedPipe(message.toString());
			} else {
				writeToNamedPipe(dataBuffer.toString());
				dataBuffer.setLength(0);
				dataBuffer.append(message);
			}
		} else {
			dataBuffer.append(message);
		}
	}
	
	
	/**
	 * Writes to the given handle and ignores this object's buffer, overlapped setting and writeOv.
	 */
	public void writeToNamedPipe(WinNT.HANDLE pipe, String message) {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		IntByReference written = new IntByReference();
		boolean ok = Kernel32.INSTANCE.WriteFile(pipe, data, data.length, written, null);
		if (!ok) {
			int err = Kernel32.INSTANCE.GetLastError();
			throw new RuntimeException("Write to named pipe failed, error="+err);
		}
    }
	
	public void flush() {
		// Buffered text is sent before the pipe check, so it goes out first.
		if (dataBuffer.length()>0) {
			writeToNamedPipe(dataBuffer.toString());
			dataBuffer.setLength(0);
		}
		if (pipe == null) {
			return;
		}
		// On a pipe, FlushFileBuffers waits until the client has read all the data written.
		Kernel32.INSTANCE.FlushFileBuffers(pipe);
	}
	
	public void flush(WinNT.HANDLE pipe) {
		Kernel32.INSTANCE.FlushFileBuffers(pipe);
	}
	
	/**
	 * Buffered text is not sent here, so call flush before closing.
	 */
	public void closeNamedPipe() {
		if (pipe == null) {
			return;
		}
		Kernel32.INSTANCE.CloseHandle(pipe);
		if (writeOv != null) {
			Kernel32.INSTANCE.CloseHandle(writeOv.hEvent);
		}
	}
	
	public void closeNamedPipe(WinNT.HANDLE pipe) {		
		Kernel32.INSTANCE.CloseHandle(pipe);
	}
}
