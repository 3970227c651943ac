/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
