/*
 * Reads and writes bytes on whichever InputStream and OutputStream are on top of their Context
 * stacks, so code nested inside withOutput or withInputOutput uses the streams pushed there. Each
 * push is matched by a pop, which the with methods do in finally blocks, and I/O failures surface
 * as UncheckedIOException.
 */
package mirevel.engine.context;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import mirevel.context.Context;

/**
 * Bytes in and out over the Context stacks of InputStream and OutputStream.
 */
public final class BS {
	private BS() {
	}

	public static void write(byte[] bytes) {
		try {
			Context.peekInstance(OutputStream.class).write(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Exactly length bytes; the input ending first is an error.
	 */
	public static byte[] read(int length) {
		byte[] bytes = new byte[length];
		try {
			// readFully throws EOFException when the stream ends early, and that becomes an
			// UncheckedIOException; a length of 0 gives an empty array.
			ByteStreams.readFully(Context.peekInstance(InputStream.class), bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes;
	}

	public static byte[] readAll() {
		try {
			return ByteStreams.toByteArray(Context.peekInstance(InputStream.class));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void pushInput(InputStream in) {
		Context.pushInstance(InputStream.class, in);
	}

	public static void popInput() {
		Context.popInstance(InputStream.class);
	}

	public static void pushOutput(OutputStream out) {
		Context.pushInstance(OutputStream.class, out);
	}

	public static void popOutput() {
		Context.popInstance(OutputStream.class);
	}

	/**
	 * Runs task with a new output and returns what it wrote.
	 */
	public static byte[] withOutput(Runnable task) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pushOutput(out);
		try {
			task.run();
		} finally {
			// Pops even when task throws, so the caller's output is back on top; after a throw the
			// bytes written are not returned.
			popOutput();
		}
		return out.toByteArray();
	}

	public static void withInputOutput(InputStream in, OutputStream out, Runnable task) {
		pushInput(in);
		pushOutput(out);
		try {
			task.run();
		} finally {
			// Pops in the reverse order of the pushes.
			popOutput();
			popInput();
		}
	}
}
