package mirevel.engine.itf;

/**
 * An interface (ITF) definition.
 */
public interface ITF {
}
