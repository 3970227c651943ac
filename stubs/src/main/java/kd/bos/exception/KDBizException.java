/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
