/*
 * Adapts a msgpack-rpc client to the program's own Client interface, passing proxy and close
 * straight through to it.
 */
package mirevel.rpc.msgpack;

import java.io.IOException;

import mirevel.rpc.Client;
import mirevel.rpc.ClientFactory;

/**
 * Opens msgpack-rpc clients; the server side is MsgPackRunner.
 */
public class MsgPackClientFactory implements ClientFactory {

	@Override
	public Client createClient(String host, int port) throws IOException {
		final org.msgpack.rpc.Client client = new org.msgpack.rpc.Client(host, port);
		return new Client() {

			@Override
			public <T> T proxy(Class<T> type) {
				// Every proxy made here sends its calls over this one wrapped client.
				return client.proxy(type);
			}

			@Override
			public void close() {
				// This close() declares no IOException, which narrows the interface's throws
				// clause.
				client.close();
			}
		};
	}
}
