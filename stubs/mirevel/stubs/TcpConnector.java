// Stand-in for a real TCP connector plug-in: sends one request per connection, half-closes, reads the reply.
package mirevel.stubs;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import mirevel.engine.context.BS;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;

/**
 * Runs its target (the connector's process packs the request) into a buffer, sends it to
 * host:port and stores the whole reply in the message node named by reply.
 */
public class TcpConnector implements Interceptor {
	private String host;
	private int port;
	private String reply;
	private Callable<?> target;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	@Override
	public void setTarget(Callable<?> target) {
		this.target = target;
	}

	@Override
	public Object call() throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		BS.pushOutput(request);
		try {
			target.call();
		} finally {
			BS.popOutput();
		}
		try (Socket socket = new Socket(host, port)) {
			socket.getOutputStream().write(request.toByteArray());
			socket.shutdownOutput();
			Msg.set(reply, socket.getInputStream().readAllBytes());
		}
		return null;
	}
}
