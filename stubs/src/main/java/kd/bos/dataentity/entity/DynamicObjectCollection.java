/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry (or the rows of a query). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
