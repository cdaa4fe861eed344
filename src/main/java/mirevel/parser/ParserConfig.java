package mirevel.parser;

/**
 * A group of rules added to a parser builder.
 */
public interface ParserConfig {
	/**
	 * Called once, at the moment it is passed to DigestParserBuilder.config.
	 */
	void config(DigestParserBuilder builder);
}
