/*
 * Streams a channel's data into a new file. setup opens the file and reads once; handleEvent then
 * drains the channel in pooled-buffer chunks and registers itself again whenever no data is ready.
 * Subclasses get readDone with the path at end of stream, or error on an IO failure. setup must
 * run before handleEvent, since it opens the file.
 */
package com.gp.web.client;

import io.undertow.connector.ByteBufferPool;
import io.undertow.connector.PooledByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.xnio.ChannelListener;
import org.xnio.IoUtils;
import org.xnio.channels.StreamSourceChannel;

/**
 * 把响应体写入文件，读完时报告文件路径
 */
public abstract class FileReadListener implements ChannelListener<StreamSourceChannel> {

	private final Path path;
	private final ByteBufferPool bufferPool;
	private FileChannel file;

	public FileReadListener(Path path, ByteBufferPool bufferPool) {
		this.path = path;
		this.bufferPool = bufferPool;
	}

	/**
	 * Creates the file and reads what the channel has; the rest is read as it arrives.
	 */
	public void setup(StreamSourceChannel channel) {
		try {
			Files.createDirectories(path.toAbsolutePath().getParent());
			// CREATE_NEW fails if the file already exists, so an existing file is never
			// overwritten; that failure closes the channel and reports through error.
			file = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
		} catch (IOException e) {
			IoUtils.safeClose(channel);
			error(e);
			return;
		}
		handleEvent(channel);
	}

	@Override
	public void handleEvent(StreamSourceChannel channel) {
		try (PooledByteBuffer pooled = bufferPool.allocate()) {
			ByteBuffer buffer = pooled.getBuffer();
			while (true) {
				buffer.clear();
				int read = channel.read(buffer);
				// Zero bytes means nothing is ready yet: the listener sets itself as read handler,
				// resumes reads and returns instead of waiting.
				if (read == 0) {
					channel.getReadSetter().set(this);
					channel.resumeReads();
					return;
				}
				// -1 marks end of stream; the file is closed before readDone so the whole body is
				// on disk.
				if (read == -1) {
					file.close();
					IoUtils.safeClose(channel);
					readDone(path.toString());
					return;
				}
				buffer.flip();
				// A write may take only part of the buffer, so it repeats until the chunk is fully
				// written.
				while (buffer.hasRemaining()) {
					file.write(buffer);
				}
			}
		} catch (IOException e) {
			IoUtils.safeClose(file, channel);
			error(e);
		}
	}

	/** Called with the file's path once the whole body is written. */
	protected abstract void readDone(String path);

	protected abstract void error(IOException e);
}
