/*
 * During configuration, installs a factory for per-message loggers on the prototype context. In
 * the TOOL stage the loggers write to the console. Otherwise each logger targets
 * trc/<month>/<day>/<id>.trc and buffers entries in memory until its level is first set. It then
 * switches to a file-plus-fallback handler and replays the buffer at that level.
 */
package mirevel.engine.module;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdDynFileHandler;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;
import mirevel.log.TdMemHandler;
import mirevel.util.ResourceLocator;

public class MsgLoggerFactoryModule
{

    @Config
    public void configLogger()
    {
        IMsgLogFactory factory;
        final Stage stage = Context.getInstance(Stage.class);
        final ResourceLocator resourceLocator = Context.getInstance(ResourceLocator.class);
        // TOOL阶段输出到控制台
        if (stage == Stage.TOOL)
        {
            factory = new IMsgLogFactory()
            {
                @Override
                public ILog createMsgLogger(ILogHandler fallbackHandler, String id, String logLevel)
                {
                    return Loggers.consoleLogger(id, logLevel);
                }
            };

        }
        else
        {
            factory = new IMsgLogFactory()
            {
                @Override
                public ILog createMsgLogger(ILogHandler fallbackHandler, String id, String logLevel)
                {
                    /** 根据时间计算目录 */
                    String subDir = dirFmt.format(new Date());
                    return MsgLoggerFactoryModule.createMsgLogger(
                            fallbackHandler,
                            id,
                            logLevel,
                            resourceLocator.getFile("trc/" + subDir + File.separator + id + ".trc")
                                    .getAbsolutePath());
                }
            };
        }
        Context.getPrototype().setInstance(IMsgLogFactory.class, factory);
    }

    final static String dirPattern = "yyyyMM" + File.separator + "dd";
    public final static FastDateFormat dirFmt = FastDateFormat.getInstance(dirPattern);

    /**
     * Builds a logger that starts on an in-memory handler; the file handler and fallback are
     * combined but only used after setLogLevel.
     */
    public static ILog createMsgLogger(ILogHandler fallbackHandler, String id, String logLevel, String filename)
    {
        TdLoggerLevel level = Loggers.toLevel(logLevel);
        TdDynFileHandler fileHandler = new TdDynFileHandler(filename);
        final MixedLogHandler mixed = new MixedLogHandler(fileHandler, fallbackHandler);

        final TdMemHandler memHandler = new TdMemHandler();
        return new TdLogger(id, level, memHandler)
        {
            private boolean dumped = false;

            @Override
            public void setLogLevel(String logLevel)
            {
                // Only the first call has any effect, so the level and handler are fixed after it.
                // The handler is swapped before the dump, so replayed entries and later ones both
                // reach the file and fallback.
                if (!dumped)
                {
                    dumped = true;
                    super.setLogLevel(logLevel);
                    this.handler = mixed;
                    memHandler.dumpTo(mixed, getLevel());
                }
            }
        };
    }

}
