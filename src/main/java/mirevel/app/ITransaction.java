package mirevel.app;

/**
 * A transaction of an application; running it runs the transaction on the current message.
 */
public interface ITransaction extends Runnable {
}
