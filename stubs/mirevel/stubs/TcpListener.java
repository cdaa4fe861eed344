// Stand-in for a real TCP listener plug-in: one request per connection, the client half-closes.
package mirevel.stubs;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import mirevel.engine.context.BS;
import mirevel.engine.endpoint.IEndPoint;

/**
 * Listens on localhost:port; each connection's request runs the target in a new message with the
 * request as input, and the output is written back before the connection is closed.
 */
public class TcpListener implements IEndPoint {
	private int port;
	private Executor executor;
	private Callable<?> target;
	private ServerSocket server;

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void setTarget(Callable<?> target) {
		this.target = target;
	}

	public void start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					try {
						executor.execute(() -> serve(socket));
					} catch (RejectedExecutionException e) {
						// the channel's pool is full (logged there): refuse this connection
						socket.close();
					}
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "TcpListener-" + port);
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			byte[] request = s.getInputStream().readAllBytes();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			BS.withInputOutput(new ByteArrayInputStream(request), output, () -> {
				try {
					target.call();
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			});
			s.getOutputStream().write(output.toByteArray());
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}
}
