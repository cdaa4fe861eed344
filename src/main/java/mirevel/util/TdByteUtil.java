package mirevel.util;

import com.google.common.io.BaseEncoding;

/**
 * Byte-array dumps for debug logs.
 */
public class TdByteUtil {

	/**
	 * Two hex digits per byte, e.g. {0x41, 0x0a} gives "410A".
	 */
	public static String toHex(byte[] b) {
		return BaseEncoding.base16().encode(b);
	}

	/**
	 * Eight bits per byte, bytes separated by a space, e.g. {0x41, 0x0a} gives "01000001 00001010".
	 */
	public static String toBin(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 9);
		for (byte x : b) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// & 0xff drops the sign (-1 gives 11111111); | 0x100 forces nine digits so
			// substring(1) keeps leading zeros: 0x0a -> 100001010 -> 00001010.
			sb.append(Integer.toBinaryString((x & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
