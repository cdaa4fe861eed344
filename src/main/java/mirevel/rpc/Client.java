package mirevel.rpc;

import java.io.IOException;

/**
 * An RPC connection that makes proxies of a protocol interface.
 */
public interface Client {
	<T> T proxy(Class<T> type);

	/**
	 * Ends the connection that this client's proxies use.
	 */
	void close() throws IOException;
}
