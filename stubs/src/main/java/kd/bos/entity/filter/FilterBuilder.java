/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a FilterCondition into a QFilter; the ORM resolves its fields on the entity queried. */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = QFilter.of("1 = 1");
        for (FilterCondition.FilterRow row : condition) {
            filter.and(new QFilter(row.field, row.compare, row.value));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
