package mirevel;

import java.io.InputStream;

/**
 * Parses an XML input stream into a T.
 */
public interface IParser<T> {
	/**
	 * Any failure while reading or parsing comes out as the thrown Exception.
	 */
	T parse(InputStream in) throws Exception;
}
