/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        if (Boolean.getBoolean("kd.log.info")) {
            System.err.println("INFO " + name + ": " + message);
        }
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + ": " + e);
    }
}
