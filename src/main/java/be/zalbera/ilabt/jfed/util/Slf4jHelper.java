/*
 * Builds slf4j Logger objects at run time as java.lang.reflect.Proxy instances rather than classes
 * implementing the interface. Each proxy's handler answers getName and the Object methods itself
 * and treats every other call by its method name. The stream logger derives a Level from the name,
 * then formats and prints the message. The multiplex logger forwards the same call with the same
 * arguments to each wrapped logger and combines the boolean answers.
 */
package be.zalbera.ilabt.jfed.util;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** slf4j Loggers that write to a stream, and a Logger that passes everything on to several others. */
public class Slf4jHelper {
    public enum Level {TRACE, DEBUG, INFO, WARN, ERROR}

    private Slf4jHelper() {
    }

    public static Logger createPrintStreamLogger(PrintStream out, Level minLevel) {
        // Autoflush is set on the writer; the handler also flushes after each message.
        return createPrintWriterLogger(new PrintWriter(out, true), minLevel);
    }

    /** @return a Logger writing "time LEVEL message" lines (and stack traces) for messages at minLevel or above. */
    public static Logger createPrintWriterLogger(PrintWriter out, Level minLevel) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getName"))
                return "PrintWriterLogger";
            if (method.getDeclaringClass() == Object.class)
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "PrintWriterLogger";
            // The level comes from the method name: "isDebugEnabled" gives DEBUG and "warn" gives
            // WARN. A level is enabled when its ordinal is at least minLevel's, so with minLevel
            // INFO, debug calls are dropped and error calls are printed.
            Level level = levelOf(name);
            boolean enabled = level.ordinal() >= minLevel.ordinal();
            if (name.startsWith("is"))
                return enabled;
            if (!enabled || args == null || args.length == 0)
                return null;
            // A leading Marker is dropped first. Two arguments with a Throwable second print that
            // Throwable as a stack trace and leave the text unformatted. An Object[] second
            // argument is the varargs form. Otherwise the remaining arguments fill the {}
            // placeholders.
            Object[] a = args[0] instanceof Marker ? Arrays.copyOfRange(args, 1, args.length) : args;
            String format = String.valueOf(a[0]);
            FormattingTuple t;
            if (a.length == 2 && a[1] instanceof Throwable)
                t = new FormattingTuple(format, null, (Throwable) a[1]);
            else if (a.length == 2 && a[1] instanceof Object[])
                t = MessageFormatter.arrayFormat(format, (Object[]) a[1]);
            else
                t = MessageFormatter.arrayFormat(format, Arrays.copyOfRange(a, 1, a.length));
            // Locking the writer keeps one message and its stack trace together when threads log
            // at once. A new SimpleDateFormat per message avoids sharing that class, which is not
            // thread-safe.
            synchronized (out) {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " " + level + " " + t.getMessage());
                if (t.getThrowable() != null)
                    t.getThrowable().printStackTrace(out);
                out.flush();
            }
            return null;
        });
    }

    private static Level levelOf(String methodName) {
        // Strips "is" and "Enabled", so "isTraceEnabled" becomes "Trace" and then TRACE; logging
        // methods such as "info" are upper-cased as they are.
        String n = methodName.startsWith("is") ? methodName.substring(2, methodName.length() - "Enabled".length()) : methodName;
        return Level.valueOf(n.toUpperCase(Locale.ROOT));
    }

    public static Logger createMultiplexLogger(Logger logger1, Logger logger2) {
        return createMultiplexLogger(new Logger[]{logger1, logger2});
    }

    /** @return a Logger that logs every message to all given loggers. */
    public static Logger createMultiplexLogger(Logger... loggers) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getName"))
                return "MultiplexLogger";
            if (method.getDeclaringClass() == Object.class)
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "MultiplexLogger";
            // Null entries are skipped. For the isXxxEnabled methods the result is true if any
            // wrapped logger is enabled; logging methods return null.
            boolean any = false;
            for (Logger l : loggers) {
                if (l == null)
                    continue;
                try {
                    Object r = method.invoke(l, args);
                    if (r instanceof Boolean)
                        any |= (Boolean) r;
                } catch (InvocationTargetException e) {
                    // The wrapped logger's own exception is rethrown, and the loggers after it in
                    // the array don't receive the call.
                    throw e.getCause();
                }
            }
            return method.getReturnType() == boolean.class ? any : null;
        });
    }
}
