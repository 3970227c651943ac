/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** One database, no shards: the hint only marks the block it covers. */
public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext create(String table, ShardingHintCondition condition) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }
}
