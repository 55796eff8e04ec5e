// Stand-in for the platform's logger factory: messages go to stderr ("{}" placeholders filled in).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                // Info prints only when the JVM property kd.log.info is true, not according to the
                // platform's log settings.
                return Boolean.getBoolean("kd.log.info");
            }

            @Override
            public void info(String msg) {
                if (isInfoEnabled()) {
                    System.err.println("INFO " + name + ": " + msg);
                }
            }

            @Override
            public void info(String pattern, Object arg) {
                info(fill(pattern, arg));
            }

            @Override
            public void info(String pattern, Object arg1, Object arg2) {
                info(fill(pattern, arg1, arg2));
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                // Prints only the throwable's text, with no stack trace.
                System.err.println("ERROR " + name + ": " + msg + " " + t);
            }
        };
    }

    private static String fill(String pattern, Object... args) {
        String text = pattern;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text = text.substring(0, at) + arg + text.substring(at + 2);
        }
        return text;
    }
}
