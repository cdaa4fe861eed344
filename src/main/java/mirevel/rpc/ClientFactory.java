package mirevel.rpc;

import java.io.IOException;

/**
 * Opens RPC clients.
 */
public interface ClientFactory {
	/**
	 * The caller owns the returned Client and must close it.
	 */
	Client createClient(String host, int port) throws IOException;
}
