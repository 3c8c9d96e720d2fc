/*
 * Stores string-to-long records in a fixed-size file: a 20-byte header holding the record count
 * and last write time, followed by 44-byte slots of a 36-byte key and an 8-byte value. A lockable
 * file opens the file under a shared lock for reading or an exclusive lock for writing. It returns
 * either a heap buffer or a memory-mapped buffer sized by size(numberOfRecord). Readers parse the
 * header and then step through records with hasNext and next, while writers append records and
 * rewrite the header after each one. The heap writer copies its buffer to the file's channel on
 * close, so it must be closed before the lockable file that owns the channel and lock.
 */
package com.lanmeren.ac.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheFileUtils
{
	private static final String CONST_SYS_TMPDIR = "java.io.tmpdir";
	/**
	 * The header is 20 bytes, but only 12 are written: a 4-byte record count, then an 8-byte
	 * millisecond timestamp; records start at offset 20.
	 */
	private static final int HEADER_LENGTH=20;
	/**
	 * Each record slot is a 36-byte key followed by an 8-byte long value.
	 */
	private static final int MMAP_KV_LENGTH=40+4;
	
	public static class CacheKV
	{
		private String key;
		private Long value;
		
		public CacheKV(Map.Entry<String, Long> entry)
		{
			this(entry.getKey(), entry.getValue());
		}
		
		public CacheKV(String key, Long value)
		{
			this.key=key;
			this.value=value;
		}

		public String getKey()
		{
			return key;
		}

		public Long getValue()
		{
			return value;
		}
	}
	
	/**
	 * In readers, length holds the record count read from the header; in both readers and writers,
	 * count tracks how many records have been read or written so far.
	 */
	private static abstract class CacheIO<T extends ByteBuffer> implements Closeable
	{
		protected T buffer;
		protected AtomicInteger length;
		protected AtomicInteger count;
		
		protected CacheIO(T buffer)
		{
			length=new AtomicInteger();
			count=new AtomicInteger();
			this.buffer=buffer;
		}
	}
	
	private static abstract class AbstractByteBufferReader<T extends ByteBuffer>
		extends CacheIO<T>
	{
		long lastUpdateTimeInMillis;
			
		protected AbstractByteBufferReader(AbstractLockableFile<T> file)
		{
			// The heap path reads the file's current bytes into a new buffer before the header is
			// parsed.
			this(openFile(file));
		}
		
		protected AbstractByteBufferReader(T buffer)
		{
			super(buffer);
			lastUpdateTimeInMillis=-1L;
			
			// A buffer too short for the header leaves length at 0 and the time at -1, so it
			// yields no records.
			if(this.buffer.remaining()>=Integer.BYTES)
			{
				length.set(this.buffer.getInt());
			}
			
			if(this.buffer.remaining()>=Long.BYTES+Integer.BYTES)
			{
				lastUpdateTimeInMillis=this.buffer.getLong();
			}
			
			// Skips the unused header bytes so the first next() starts at the first record.
			this.buffer.position(HEADER_LENGTH);
		}
		
		private static <T extends ByteBuffer> T openFile(AbstractLockableFile<T> file)
		{
			try
			{
				T byteBuffer=file.openRead();
				file.getFileChannel().read(byteBuffer);
				
				// The channel read leaves the position at the end of the data, so rewinding is
				// what lets the constructor parse the header from offset 0.
				byteBuffer.rewind();
				return byteBuffer;
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
			
		public boolean hasNext()
		{
			return count.get()<length.get() &&
					buffer.hasRemaining();
		}

		public CacheKV next()
		{
			// Returns null instead of throwing once the header's count is reached or the buffer is
			// used up; the key is decoded from exactly 36 bytes with the platform charset.
			if(count.get()>=length.get() ||
				this.buffer.remaining()==0)
			{
				return null;
			}

			byte[] key=new byte[36];
			this.buffer.get(key);
			Long value=this.buffer.getLong();
			count.incrementAndGet();

			return new CacheKV(new String(key), value);
		}
		
		public long getLastUpdateTimeInMillis()
		{
			return lastUpdateTimeInMillis;
		}
	}
	
	public static abstract class AbstractByteBufferWriter<T extends ByteBuffer>
		extends CacheIO<T>
	{
		protected AbstractByteBufferWriter(AbstractLockableFile<T> file)
		{
			this(file.openWrite());
		}
		
		protected AbstractByteBufferWriter(T buffer)
		{
			super(buffer);
			this.buffer.position(HEADER_LENGTH);
		}
		
		public void write(final CacheKV...kv)
		{
			Arrays.stream(kv)
				.forEach(this::write0);
		}
		
		private void write0(final CacheKV kv)
		{
			// Records that arrive after the buffer is full are dropped without an error.
			if(!buffer.hasRemaining())
			{
				return;
			}
			
			// The key bytes go in as given; only a 36-byte key keeps each slot aligned with size()
			// and with what the reader expects.
			this.buffer.put(kv.getKey().getBytes());
			this.buffer.putLong(kv.getValue());

			// update the header (record count, last update time) and move past the written records
			this.buffer.rewind();
			this.buffer.putInt(count.incrementAndGet());
			this.buffer.putLong(System.currentTimeMillis());
			// The header now shows the latest count and time; the position then moves to the end
			// of the written records, e.g. after the third record 20+3*44=152.
			this.buffer.position((int)size(count.get()));
		}
		
		public abstract void flush();
	}
	
	public static class ByteBufferReader
		extends AbstractByteBufferReader<ByteBuffer>
	{
		public ByteBufferReader(ByteBufferLockableFile byteBufferLockableFile)
		{
			super(byteBufferLockableFile);
		}

		@Override
		public void close() throws IOException
		{
			buffer=null;
		}
	}

	public static class ByteBufferWriter
		extends AbstractByteBufferWriter<ByteBuffer>
	{
		private FileChannel fileChannel;
			
		public ByteBufferWriter(ByteBufferLockableFile byteBufferLockableFile)
		{
			super(byteBufferLockableFile);
			fileChannel=byteBufferLockableFile.getFileChannel();
		}

		@Override
		public void flush(){}

		@Override
		public void close() throws IOException
		{
			if(null!=fileChannel)
			{
				// Rewinds and writes the whole buffer, header included, through the file's
				// channel, which must still be open.
				this.buffer.rewind();
				fileChannel.write(this.buffer);
			}
			
			buffer=null;
		}
	}
	
	public static class MappedByteBufferReader
		extends AbstractByteBufferReader<MappedByteBuffer>
	{
		public MappedByteBufferReader(MappedByteBuffer buffer)
		{
			super(buffer);
		}

		@Override
		public void close() throws IOException
		{
			if(null!=buffer)
			{
				// Unmaps the buffer now instead of waiting for garbage collection; a false result
				// from clean is ignored.
				clean(buffer);
			}
			
			buffer=null;
		}
	}

	public static class MappedByteBufferWriter
		extends AbstractByteBufferWriter<MappedByteBuffer>
	{
		public MappedByteBufferWriter(MappedByteBuffer buffer)
		{
			super(buffer);
		}
		
		@Override
		public void flush()
		{
			this.buffer.force();
		}

		@Override
		public void close() throws IOException
		{
			if(null!=buffer)
			{
				clean(buffer);
			}
			
			buffer=null;
		}
	}
	
	private static class CleanAfterJdk9
	{
		static Boolean clean(MappedByteBuffer buffer)
		{
			// Reaches sun.misc.Unsafe through its theUnsafe field and calls invokeCleaner on the
			// buffer; any reflective failure returns false.
			return AccessController.doPrivileged((PrivilegedAction<Boolean>)()->
			{  
				try 
				{
					Class<?> unsafeClass=Class.forName("sun.misc.Unsafe");
					Field unsafeField=unsafeClass.getDeclaredField("theUnsafe");
					unsafeField.setAccessible(true);
					Object unsafe=unsafeField.get(null);
					
					Method invokeCleaner=unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
					invokeCleaner.invoke(unsafe, buffer);
				}
				catch (Exception e)
				{
					return false;
				}
				
				return true;
			});
		}
	}

	private static class CleanPriorJdk9
	{
		static Boolean clean(MappedByteBuffer buffer)
		{
			return AccessController.doPrivileged((PrivilegedAction<Boolean>)()->
			{
				try
				{
					// Reads the buffer's private cleaner field and calls its clean method; any
					// failure returns false.
					Field field=buffer.getClass().getDeclaredField("cleaner");
					field.setAccessible(true);
					
					Object cleaner=field.get(buffer);					
					Method cleanMethod=cleaner.getClass().getMethod("clean");
					cleanMethod.invoke(cleaner);
				}
				catch(Exception e)
				{
					return false;
				}
				
				return true;
			});
		}
	}
	
	private static abstract class AbstractLockableFile<T>
		implements Closeable
	{
		private String path;
		private String filename;
		protected long numberOfRecord;
		private FileChannel fc;
		private FileLock lock;
		
		protected AbstractLockableFile(String path, String filename, long numberOfRecord)
		{
			// A null or blank path falls back to the JVM temp directory.
			if(null==path || "".equals(path.trim()))
			{
				this.path=System.getProperty(CONST_SYS_TMPDIR);
			}
			else
			{
				this.path=path;
			}
			
			this.filename=filename;
			this.numberOfRecord=numberOfRecord;
		}
		
		public FileChannel getFileChannel()
		{
			return fc;
		}
		
		public T openRead()
		{
			// Both open modes create the file if it is missing; the map mode decides whether the
			// lock is shared and how the buffer is mapped.
			return open(FileChannel.MapMode.READ_ONLY, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		}
		
		public T openWrite()
		{
			return open(FileChannel.MapMode.READ_WRITE, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		}
		
		protected T open(FileChannel.MapMode mapMode, OpenOption...options)
			throws OverlappingFileLockException
		{
			try
			{
				fc=FileChannel.open(Paths.get(path, filename), options);
				// shared lock for reading, exclusive lock for writing
				lock=fc.tryLock(0L, Long.MAX_VALUE, FileChannel.MapMode.READ_ONLY==mapMode);
			
				// A null lock means another process holds a conflicting lock; the channel is
				// closed and the IOException surfaces as UncheckedIOException.
				if(null==lock)
				{
					fc.close();
					throw new IOException("locked");
				}
				
				return openByteBuffer(mapMode, fc);
			}
			catch(OverlappingFileLockException e)
			{
				try 
				{
					close();
				} catch (IOException ioe) {}
				throw e;
			}
			catch(IOException e)
			{
				try 
				{
					close();
				} catch (IOException ioe) {}
				throw new UncheckedIOException(e);
			}
		}
		
		public abstract T openByteBuffer(FileChannel.MapMode mapMode, FileChannel fileChannel) 
			throws IOException;

		@Override
		public void close() throws IOException
		{
			if(null!=lock)
			{
				lock.release();
				lock=null;
			}
			
			if(null!=fc)
			{
				fc.close();
				fc=null;
			}
		}
	}
	
	public static class ByteBufferLockableFile
		extends AbstractLockableFile<ByteBuffer>
	{
		public ByteBufferLockableFile(String path, String filename, long numberOfRecord)
		{
			super(path, filename, numberOfRecord);
		}
		
		public ByteBuffer openByteBuffer(FileChannel.MapMode mapMode, FileChannel fileChannel) throws IOException
		{
			// Ignores the map mode and channel and allocates size(numberOfRecord) bytes on the
			// heap, e.g. 100 records gives 4420.
			return ByteBuffer.allocate((int)size(numberOfRecord));
		}
	}

	public static class MappedByteBufferLockableFile
		extends AbstractLockableFile<MappedByteBuffer>
	{
		public MappedByteBufferLockableFile(String path, String filename, long numberOfRecord)
		{
			super(path, filename, numberOfRecord);
		}
		
		public MappedByteBuffer openByteBuffer(FileChannel.MapMode mapMode, FileChannel fileChannel) throws IOException
		{
			// Maps size(numberOfRecord) bytes from offset 0; FileChannel.map extends the file when
			// this region runs past its end.
			return fileChannel.map(mapMode, 0L, size(numberOfRecord));
		}
	}
	
	private CacheFileUtils(){}

	public static long size(long numberOfRecord)
	{
		// For example, 10 records need 20+10*44=460 bytes.
		return HEADER_LENGTH+numberOfRecord*MMAP_KV_LENGTH;
	}
	
	static boolean clean(final MappedByteBuffer buffer)
	{
		// Major versions above 8 use Unsafe.invokeCleaner; 8 and earlier use the buffer's own
		// cleaner.
		if(getVersion()>8)
		{
			return CleanAfterJdk9.clean(buffer);
		}
		
		return CleanPriorJdk9.clean(buffer);
	}
	  
	static int getVersion()
	{
		String version=System.getProperty("java.version");
		// "1.8.0_292" becomes 8 from the single digit after "1."; "11.0.2" becomes 11 from the
		// text before the first dot; "17" has no dot and parses whole.
		if(version.startsWith("1.")){version=version.substring(2, 3);}
		else
		{
			int dot=version.indexOf(".");
			if(dot!=-1){version=version.substring(0, dot);}
		}
		return Integer.parseInt(version);
	}
}
