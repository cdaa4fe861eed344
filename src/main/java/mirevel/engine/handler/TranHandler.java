/*
 * Base pipeline handler that sends exceptions to handleException and START/END transaction events
 * to their hooks. It ignores other data, then always passes the data to context.next, so the chain
 * continues after the hook unless the hook throws. All hooks are empty by default.
 */
package mirevel.engine.handler;

import mirevel.handler.Handler;
import mirevel.handler.HandlerContext;

public class TranHandler implements Handler
{
    @Override
    public void handle(HandlerContext context, Object data)
    {
        if (data instanceof Exception)
        {
            handleException((Exception) data);
        }
        else if (data instanceof TranEvent)
        {
            handlerTranEvent(context, (TranEvent) data);
        }
        context.next(data);
    }

    protected void handlerTranEvent(HandlerContext context, TranEvent tranEvent)
    {
        // Compared by identity against the EVENT constants; any other TranEvent calls no hook.
        if (tranEvent == TranEvent.EVENT.START)
        {
            handleTranStart();
        }
        else if (tranEvent == TranEvent.EVENT.END)
        {
            handleTranEnd();
        }
    }

    protected void handleException(Exception ex)
    {
    }

    protected void handleTranEnd()
    {
    }

    protected void handleTranStart()
    {
    }
}
