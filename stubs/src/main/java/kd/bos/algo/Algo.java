/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

/** A DataSet here holds no open resources, so there is nothing to close. */
public class Algo {
    public static void closeAllDataSet() {
    }
}
