/*
 * Parses template files into objects and caches them per path. Each parse runs the XML through
 * TdPretreatment, feeds the result as UTF-8 bytes to the IParser registered in the Context for the
 * requested type, and stores either the object or the failure. getSupplier builds one
 * ReloadableSupplier per path that wraps the first result. Outside PRODUCTION it can re-parse when
 * the file or any file it includes changes. Included files are learned through two Context lists
 * that createSupplier installs around each parse and TdPretreatment fills.
 */
package mirevel.engine.parser;

import Data.Either;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import mirevel.IParser;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.exception.ErrorsException;
import mirevel.exception.StackTraceElements;
import mirevel.exception.TdParseException;
import mirevel.log.ILog;
import mirevel.util.ReloadableSupplier;
import mirevel.util.ResourceLocator;

/**
 * 文件解析器，缓存解析结果，并可创建检测文件更改后重新装载的Supplier
 *
 */
public class TpelParser {
    /**
     * Suppliers by path, read and written only inside the synchronized getSupplier.
     */
    private final Map<String, Supplier> suppliers;
    /**
     * Last outcome per path: Right holds the parsed object, Left the exception to rethrow; the key
     * is the path alone, not the requested type.
     */
    private final Map<String, Either<TdParseException, Object>> parsedResults;
    private final Map<String, List<File>> includedFiles = Maps.newHashMap();
    private final ResourceLocator resourceLocator;
    private ILog log;
    TdPretreatment pretreatment;

    public TpelParser(final ResourceLocator locator, final ILog log) {
        pretreatment = new TdPretreatment();
        pretreatment.setResLoc(locator);
        parsedResults = Maps.newHashMap();
        suppliers = Maps.newHashMap();
        this.resourceLocator = locator;
        this.log = log;
    }



    @SuppressWarnings("unchecked")
    private <T> T doParse(final String path, final IParser<T> parser, final boolean reload) {
        Preconditions.checkNotNull(parser, "文件%s没有配置Parser！", path);
        // With reload false a cached outcome is replayed, and a cached failure rethrows the same
        // exception instance without reading the file again.
        if (!reload && parsedResults.containsKey(path)) {
            Either<TdParseException, Object> e = parsedResults.get(path);
            if (e instanceof Either.Left<?, ?>) {
                throw ((Either.Left<TdParseException, Object>) e).getLeft();
            } else if (e instanceof Either.Right<?, ?>) {
                return (T) ((Either.Right<TdParseException, T>) e).getRight();
            }
        }
        //捕获错误
        Err.enter(path);
        // Err collects errors scoped to this path and the parser's ILog is swapped into the
        // Context; both are undone in finally, which also runs after the successful return.
        ILog oldLog = Context.setInstance(ILog.class, this.log);
        T obj = null;
        TdParseException excp = null;
        try {
            String xml = pretreatment.loadXML(path);
            if (Log.isDebugEnabled()) {
                Log.debug("预处理后的xml:%n%s", xml);
            }
            obj = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // Errors recorded without throwing, such as an unknown macro name found in
            // preprocessing, still fail the parse here.
            if (Err.hasErrors()) {
                throw Err.toException();
            }
            // A null result fails this check and is caught by the general Exception branch below,
            // becoming a wrapped TdParseException.
            Preconditions.checkNotNull(obj, "文件%s解析结果为空！", path);
            parsedResults.put(path, Either.<TdParseException, Object>Right(obj));
            Log.info("文件解析成功:" + path);
            return obj;
        } catch (ErrorsException e) {
            String msg = "解析文件" + path + "出错!";
            Log.error(e.formatErrors(msg));
            excp = new TdParseException(msg);
        } catch (TdParseException e) {
            StackTraceElements.filterStackTrace(e);
            excp = e;
        } catch (Exception e) {
            Log.error(e, "解析%s出错!", path);
            StackTraceElements.filterStackTrace(e);
            excp = new TdParseException(e);
        } finally {
            Err.exit();
            Context.seed(ILog.class, oldLog);
        }
        // Every failure branch reaches here and is cached, so later non-reload calls fail the same
        // way until a reload succeeds.
        parsedResults.put(path, Either.<TdParseException, Object>Left(excp));
        throw excp;
    }

    /**
     * 解析指定路径文件,可指定强制重新解析
     *
     * @param type
     * @param path
     * @param reload
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T parseFile(final Class<T> type, final String path, final boolean reload) {
        log.info("开始解析文件:" + path);
        // The parser is looked up in the Context under IParser with the type as key; if none is
        // registered, doParse fails its first precondition.
        return doParse(path, (IParser<T>) Context.getInstance(IParser.class, type), reload);
    }

    /**
     * Keys are the ReloadableSupplier class's string form plus a suffix; TdPretreatment reads the
     * include lists under these same keys.
     */
    final static String fileListKey = ReloadableSupplier.class + "##FILE";
    final static String timeListKey = ReloadableSupplier.class + "##TIME";

    /**
     * 创建一个Reloadablesupplier
     *
     * @param type
     * @param path
     * @param stage
     * @return
     */
    public <T> ReloadableSupplier<T> createSupplier(final Class<T> type, final String path, final Stage stage) {
        final List<File> fileList = Lists.newArrayList();
        final List<Long> timeList = Lists.newArrayList();
        File file = resourceLocator.getFile(path);

        // The lists must be in the Context before parsing so processIncludes can record each
        // include; if the path is already in the parse cache, no preprocessing runs and they stay
        // empty.
        Context.putInstance(List.class, fileListKey, fileList);
        Context.putInstance(List.class, timeListKey, timeList);
        // The lists are cleared from the Context after parsing, even if the parse throws.
        T initial;
        try {
            initial = parseFile(type, path, false);
        } finally {
            Context.putInstance(List.class, fileListKey, null);
            Context.putInstance(List.class, timeListKey, null);
        }

        // The third argument is true for any stage other than PRODUCTION, a null stage included.
        return new ReloadableSupplier<T>(initial, file, stage != Stage.PRODUCTION) {

            public void create() {
                // The captured lists are reused, cleared first so they describe only the includes
                // of the new parse that checkReload will compare against.
                fileList.clear();
                timeList.clear();
                Context.putInstance(List.class, fileListKey, fileList);
                Context.putInstance(List.class, timeListKey, timeList);
                try {
                    Log.info("重新装载 : " + path);
                    ref = parseFile(type, path, true);
                } catch (Throwable th) {
                    // On failure ref is not assigned, so the supplier keeps the previously loaded
                    // object.
                    Log.error(th, "重新装载失败,使用原始文件");
                } finally {
                    Context.putInstance(List.class, fileListKey, null);
                    Context.putInstance(List.class, timeListKey, null);
                }
            }

            @Override
            public boolean checkReload() {
                // If the superclass reports no change, each recorded include's current
                // modification time is compared with the stored one; an include recorded at 1000
                // that now reports 2000 triggers a reload.
                boolean r = super.checkReload();
                if (!r) {
                    for (int i = 0; i < fileList.size(); i++) {
                        if (fileList.get(i).lastModified() != timeList.get(i)) {
                            Log.info("检测到文件include 文件 [%s]更改，将重新装载原文件[%s]", fileList.get(i).getAbsolutePath(), path);
                            return true;
                        }
                    }
                } else {
                    Log.info("检测到文件[%s]更改，将重新装载 [%s]文件", path, path);
                }
                return r;
            }

        };
    }

    /**
     * 获取指定路径文件的Supplier
     *
     * @param type
     * @param path
     * @return 返回的Supplier会在TDS的运行阶段不是生产阶段时，检测文件是否更改并且重新装载
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Supplier<T> getSupplier(final Class<T> type, final String path) {
        // A cache hit ignores type, so a later call for the same path with a different type
        // returns the first supplier.
        if (suppliers.containsKey(path)) {
            return (Supplier<T>) suppliers.get(path);
        }
        // The stage may be absent from the Context; a null stage is treated as non-production by
        // createSupplier.
        Stage stage = Context.getInstance(Stage.class);
        ReloadableSupplier<T> sup = createSupplier(type, path, stage);
        suppliers.put(path, sup);
        return sup;


    }


}
