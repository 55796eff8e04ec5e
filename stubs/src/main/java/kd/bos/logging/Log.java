// Stand-in for the platform's logger.
package kd.bos.logging;

/**
 * Fewer levels than the platform's Log: only info and error.
 */
public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    void info(String pattern, Object arg);

    void info(String pattern, Object arg1, Object arg2);

    void error(String msg);

    void error(String msg, Throwable t);
}
