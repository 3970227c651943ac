/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.servicehelper.user;

/** No sign-in here: the current user is the preset bos_user row, or the one -Duser= names. */
public class UserServiceHelper {
    public static final long PRESET_USER_ID = 100001L;

    public static long getCurrentUserId() {
        return Long.getLong("user", PRESET_USER_ID);
    }
}
