/*
 * Drives the cost adjustment bill's audit operation against a test database and checks its
 * messages and rows. Each test starts from data(), adds bills, entries or parameters through the
 * small SQL helpers, calls run("audit", ...) and then compares the returned message lines and the
 * rows read back through q(). The helpers are static so that the unaudit tests can reuse them. The
 * cases cover the defaults audit fills in, validation failures, how detail rows are built, posting
 * to the old and new balance models, export records with their direction check, the in-time pool
 * and the ignoreop option.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.TestDb;

/**
 * Sample bill 5001 (number CA-001), with its entry 50011 of 30, and balance 6001 ending at 100 are
 * where most expectations start; tests that add bills use ids 5002 and up so they don't clash with
 * it.
 */
class CostAdjustBillAuditOpTest {
    /**
     * Cost sub-element id carried by the default detail, balance-detail and recent-cost rows; kept
     * as a string since it is only concatenated into SQL, JSON and expected strings.
     */
    static final String SUB = "773175233367685120";
    /**
     * Option key that asks audit to write export records; with it set, the tests read those
     * records from t_cal_balance_costadjust.
     */
    static final String EXPORT = "cal_balance_costadjust";

    /** Sample data plus calc ranges 702 (standard cost) and 703 (FIFO), cost account 302 and FIFO layers of cost record entry 9001. */
    static void data() {
        TestDb.open();
        // Range 702 has account type 'C' and 703 'B'; the tests treat entries on 702 as standard
        // cost and entries on 703 as FIFO, while range 701 reads back as account type 'A'. Sysctrl
        // entry 4012 puts account 302 in period 202603, and the two layers of cost record entry
        // 9001 differ only by account (301 with 100, 302 with 200), which lets the tests see
        // whether audit touches only the bill's own account.
        TestDb.sql("merge into t_cal_bd_calrange (fid, fnumber, fcalorg, fstatus, fenable, faccounttype) key (fid) values (702, 'R2', 1, 'C', '1', 'C'), (703, 'R3', 1, 'C', '1', 'B');"
                + "merge into t_cal_bd_calrange_entry (fentryid, fid, fstorageorgunit, fwarehouse) key (fentryid) values (7021, 702, 11, 0), (7031, 703, 11, 0);"
                + "insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorg, fdividebasisid) values (302, 'CA2', '副账簿', 1, 501);"
                + "insert into t_cal_sysctrlentity_entry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) values (4012, 401, 302, true, 202603);"
                + "insert into t_cal_fifolayer (fid, fcostaccountid, fcostrecordentryid, fmaterialid, fbaseqty, factualcost) values (9101, 301, 9001, 1001, 10, 100), (9102, 302, 9001, 1001, 20, 200)");
    }

    static void param(String key) {
        // Stores the key with the value 'true', using key.hashCode() as the row id so that
        // different keys need no counter for their ids.
        TestDb.sql("insert into t_cal_dbparam (fid, fparamkey, fparamvalue) values (" + key.hashCode() + ", '" + key + "', 'true')");
    }

    /**
     * Inserts a saved header (status 'B') dated 2026-03-15 for calc org 1, cost account 301 and
     * storage org 11, numbered "CA-" plus the id. The tests' comments treat difftype 'A' as a
     * standard difference bill and 'B' as an actual cost one; createtype is passed through as
     * given.
     */
    static void bill(long id, String difftype, String createtype) {
        TestDb.sql("insert into t_cal_costadjust (fid, fbillno, fbillstatus, fbizdate, fbookdate, fcalorg, fcostaccountid, fstorageorgunit, fcurrencyid, fdifftype, fcreatetype)"
                + " values (" + id + ", 'CA-" + id + "', 'B', '2026-03-15', '2026-03-15', 1, 301, 11, 1, '" + difftype + "', '" + createtype + "')");
    }

    /**
     * Every entry is for material 1001, and tests change it by update. Calrange 0 leaves audit to
     * find the range from the storage org; invbillentryid names the cost record entry whose FIFO
     * layers a range 703 entry adjusts.
     */
    static void entry(long bill, long id, long calrange, int amt, String invbillnum, long invbillentryid) {
        TestDb.sql("insert into t_cal_costadjust_entry (fentryid, fid, fmaterialid, fcalrangeid, fadjustamt, finvbillnum, finvbillentryid) values ("
                + id + ", " + bill + ", 1001, " + calrange + ", " + amt + ", '" + invbillnum + "', " + invbillentryid + ")");
    }

    /**
     * Runs op on the given bill ids of entity cal_costadjustbill and returns its message lines.
     * The assertions expect either one line for the whole run, or one line per left-out bill
     * followed by a summary line.
     */
    static List<String> run(String op, Map<String, String> options, Long... ids) {
        return Runner.operate(op, "cal_costadjustbill", List.of(ids), options);
    }

    /** All rows, values joined by a space (decimals without trailing zeros), rows by "; ". */
    static String q(String sql) {
        // stripTrailingZeros alone would print 100.00 as 1E+2; toPlainString keeps it as "100",
        // and 30.50 becomes "30.5". All other values, null included, go through String.valueOf.
        return TestDb.rows(sql).stream().map(r -> r.values().stream()
                .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                .collect(Collectors.joining(" "))).collect(Collectors.joining("; "));
    }

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test builds its own rows on top of data().
        data();
    }

    @Test
    void auditsSampleBill() {
        // The single entry of 30 gets range 701, account and queue type 'A', and one detail row on
        // SUB. Balance 6001 takes 30 as period-in on top of 100, ending at 130. The bill is
        // audited into period 202603, and 30 is written as the recent cost.
        assertEquals(List.of("audit done: CA-001"), run("audit", Map.of(), 5001L));
        assertEquals("C 202603", q("select fbillstatus, fperiodid from t_cal_costadjust where fid = 5001"));
        assertEquals("701 A A 30", q("select fcalrangeid, faccounttype, fqueuetype, fadjustamt from t_cal_costadjust_entry"));
        assertEquals(SUB + " 30", q("select fcostsubelementid, fadjustamt from t_cal_costadjust_detail"));
        assertEquals("30 130", q("select fperiodinactualcost, fperiodendactualcost from t_cal_balance where fid = 6001"));
        assertEquals(SUB + " 30 30", q("select fcostsubelementid, fsub_periodinactualcost, fsub_periodendactualcost from t_cal_balance_detail where fid = 6001"));
        assertEquals("701 1001 " + SUB + " 30", q("select fcalrangeid, fmaterialid, fcostsubelementid, frecentcost from t_cal_recentcost"));
    }

    /**
     * Audit fills fields left blank: the time of day is cut from the business date, an empty
     * difftype becomes 'B', the auditor and last updater come from the auditor_id option, and the
     * period is the regular 202603 rather than the adjusting period 202600, which also spans the
     * book date.
     */
    @Test
    void setsDefaultsOnEachBill() {
        // an adjusting period and an unaudited calc range that would also fit; of the exFields only lot is also on cost records
        TestDb.sql("insert into t_bd_period (fid, fperiodtype, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (202600, 1, 2026, 3, '2026-03-01', '2026-03-31', true);"
                + "insert into t_cal_bd_calrange (fid, fcalorg, fstatus, fenable, faccounttype) values (700, 1, 'A', '1', 'C');"
                + "insert into t_cal_dbparam (fid, fparamkey, fparamvalue) values (1, 'exFields', 'lot,invbillnum');"
                + "insert into t_cal_costrecord (fid, fbizdate, fbookdate, fauditdate, fbiztype, ftranstype) values (8001, '2026-02-10', '2026-02-11', '2026-02-12', 'BT', 'TT');"
                + "insert into t_cal_costrecord_entry (fentryid, fid, flot) values (80011, 8001, 77);"
                + "update t_cal_costadjust set fdifftype = '', fbizdate = '2026-02-15 10:30:00' where fid = 5001");
        // Entry 50012 has range 0 and source cost record 8001 with record entry 80011, so the
        // second expected row shows which fields audit copies from that record.
        entry(5001, 50012, 0, 10, "IN-1", 80011);
        TestDb.sql("update t_cal_costadjust_entry set finvbizentityobject = 'cal_costrecord', finvbillid = 8001 where fentryid = 50012");
        assertEquals(List.of("audit done: CA-001"), run("audit", Map.of("auditor_id", "100002"), 5001L));
        assertEquals("2026-02-15 00:00:00 2026-03-15 00:00:00 B A 100002 100002 202603", q("select cast(fbizdate as varchar), cast(fbookdate as varchar),"
                + " fdifftype, fcalstatus, fauditorid, flastupdateuserid, fperiodid from t_cal_costadjust"));
        // Entry 1 has no source, so its inventory dates fall back to the bill's book date and
        // today, its types are empty and its lot is 0. Entry 2 takes the record's book date
        // 2026-02-11 (not its business date 02-10) as its inventory business date, and also the
        // record's audit date, types and lot 77, while IN-1 is kept. Both entries get the audited
        // range 701 rather than the unaudited range 700.
        assertEquals("1 701 A A A C 2026-03-15 " + LocalDate.now() + " (,) 0 ; 2 701 A A A C 2026-02-11 2026-02-12 (BT,TT) 77 IN-1", q("select fseq, fcalrangeid,"
                + " faccounttype, fqueuetype, fecalstatus, fentrystatus, left(finvbizdate, 10), left(finvauditdate, 10), '(' || finvbiztype || ',' || ftranstype || ')',"
                + " flot, finvbillnum from t_cal_costadjust_entry order by fentryid"));
    }

    /**
     * The first three checks fail the whole run with one "audit failed" line. An empty bill, or a
     * bill booked before the account's period, is instead left out with a line of its own. In no
     * case does anything get posted.
     */
    @Test
    void stopsBadBills() {
        bill(5002, "B", "A");
        entry(5002, 50021, 701, 10, "", 0);
        entry(5002, 50022, 0, 10, "", 0);
        // Storage org 12 leaves entry 2, which has range 0, with no range to find; entry 1 names
        // 701 itself, so the message cites row 2.
        TestDb.sql("update t_cal_costadjust set fstorageorgunit = 12 where fid = 5002");
        assertEquals(List.of("audit failed: 单据编号：【CA-5002】第【2】行分录未找到核算范围。\r\n"), run("audit", Map.of(), 5002L));
        bill(5003, "B", "A");
        bill(5004, "B", "B");
        entry(5003, 50031, 702, 10, "", 0);
        entry(5004, 50041, 702, 10, "", 0);
        // Actual cost bills 5003 and 5004 (createtype A and B) both have an entry on standard-cost
        // range 702, and the two bills are reported together in one message.
        assertEquals(List.of("audit failed: 存在计价方法是标准成本法的物料【钢材】，不允许生成调整实际成本的成本调整单"), run("audit", Map.of(), 5003L, 5004L));
        bill(5005, "A", "A");
        entry(5005, 50051, 702, 10, "", 0);
        entry(5005, 50052, 701, 10, "", 0);
        TestDb.sql("update t_cal_costadjust_entry set fmaterialid = 1002 where fentryid = 50051");
        // Standard difference bill 5005 holds an entry on range 701 beside its range 702 entry,
        // and the message reports a material whose valuation is not standard cost.
        assertEquals(List.of("audit failed: 存在计价方法是非标准成本法的物料【钢材】，不允许手工新增计价方法是非标准成本法的标准成本差异单"), run("audit", Map.of(), 5005L));
        bill(5006, "B", "A");
        bill(5007, "B", "A");
        entry(5007, 50071, 701, 10, "", 0);
        // This book date lies before the account's current period, which the audited bills show to
        // be 202603.
        TestDb.sql("update t_cal_costadjust set fbookdate = '2026-02-28 23:00:00' where fid = 5007");
        // Each bill left out gets a line prefixed with its number; with no bill remaining, the run
        // ends with "no bill passed".
        assertEquals(List.of("CA-5006: 单据编号：【CA-5006】没有分录，不允许审核。", "CA-5007: 单据编号：【CA-5007】记账日期早于成本账簿当前期间，不允许审核。",
                "audit: no bill passed"), run("audit", Map.of(), 5006L, 5007L));
        // No bill reached status C, no detail row was written, and balance 6001 still ends at 100.
        assertEquals("0 0 100", q("select (select count(*) from t_cal_costadjust where fbillstatus = 'C'), (select count(*) from t_cal_costadjust_detail),"
                + " (select fperiodendactualcost from t_cal_balance)"));
    }

    /**
     * Detail rows come from one of three places: the material's cost elements under the effective
     * cost type, rows the entry already has (kept as they are), or the CostAdjustDetailParms
     * option, whose amounts then replace the entry's amount.
     */
    @Test
    void detailRowsByMaterialCostElementOrFromOption() {
        // cost type 801 fits; 802 is not yet effective, 803 is for FIFO; entry 50012 and bill 5002 have their detail rows already
        TestDb.sql("insert into t_cal_bd_costsubelement (fid, fcostelementid) values (901, 902), (903, 902);"
                + "insert into t_cal_bd_costtype (fid, fcalorg, fcostaccountid, faccounttype, feffectdate) values (801, 1, 301, '', '2026-01-01'), (802, 1, 301, '', '2999-01-01'), (803, 1, 0, 'B', '2026-02-01');"
                + "insert into t_cal_matcostelement (fid, fcosttypeid, fmaterialid, fcostsubelementid, fcostelementid) values (1, 801, 1001, 901, 902), (2, 802, 1001, 903, 902), (3, 803, 1001, 903, 902);"
                + "insert into t_cal_costadjust_detail (fdetailid, fentryid, fcostsubelementid, fcostelementid, fadjustamt) values (500121, 50012, 903, 902, 40), (500211, 50021, 901, 902, 40)");
        entry(5001, 50012, 0, 40, "", 0);
        bill(5002, "B", "A");
        entry(5002, 50021, 0, 40, "", 0);
        run("audit", Map.of(), 5001L, 5002L);
        // Entry 50011's 30 gives three rows summing to 30, with the whole amount on sub-element
        // 901 of cost type 801 (see the next assertion); 50012 and 50021 keep their single
        // pre-inserted rows of 40.
        assertEquals("50011 3 30; 50012 1 40; 50021 1 40", q("select fentryid, count(*), sum(fadjustamt) from t_cal_costadjust_detail group by fentryid order by 1"));
        assertEquals("50011 901 30; 50012 903 40; 50021 901 40", q("select fentryid, fcostsubelementid, fadjustamt from t_cal_costadjust_detail where fadjustamt <> 0 order by 1"));
        assertEquals("30; 40; 40", q("select fadjustamt from t_cal_costadjust_entry order by fentryid"));
        // given parameters: 5004 has its detail row already, so its parameter is left out
        bill(5003, "B", "A");
        entry(5003, 50031, 0, 99, "", 0);
        bill(5004, "B", "A");
        entry(5004, 50041, 0, 40, "", 0);
        TestDb.sql("insert into t_cal_costadjust_detail (fdetailid, fentryid, fcostsubelementid, fcostelementid, fadjustamt) values (500411, 50041, 901, 902, 40)");
        // The option is a JSON list of rows keyed by entryid; for entry 50031, its rows of 12 on
        // SUB and 8 on 901 become the entry's detail rows.
        run("audit", Map.of("CostAdjustDetailParms", "[{\"adjustAmt\": 12, \"entryid\": 50031, \"costSubElementId\": " + SUB + ", \"costElementId\": 773175233367685001},"
                + " {\"adjustAmt\": 8, \"entryid\": 50031, \"costSubElementId\": 901, \"costElementId\": 902},"
                + " {\"adjustAmt\": 5, \"entryid\": 50041, \"costSubElementId\": 901, \"costElementId\": 902}]"), 5003L, 5004L);
        assertEquals("901 8; " + SUB + " 12", q("select fcostsubelementid, fadjustamt from t_cal_costadjust_detail where fentryid = 50031 and fadjustamt <> 0 order by 1"));
        // The existing row of 40 on 50041 stands, and the option's row of 5 for that entry is
        // ignored.
        assertEquals("40", q("select fadjustamt from t_cal_costadjust_detail where fentryid = 50041"));
        // The entry amount becomes the sum of its option rows, 12 + 8 = 20, replacing the 99 it
        // was inserted with.
        assertEquals("20", q("select fadjustamt from t_cal_costadjust_entry where fentryid = 50031"));
    }

    /**
     * On the old balance table, a balance opened in an earlier period is closed and a new 202603
     * row carries its end values forward. Standard-cost entries also go to the purchase difference
     * table. The standard difference bill adds to the balance, but not to recent cost or FIFO
     * layers.
     */
    @Test
    void postsOldBalancePurchaseDifferenceMovingAverageAndFifo() {
        // 6001 (with a detail row) opened in 202602; 5002 hand-imported with a standard-cost entry; 5003 a standard difference bill
        TestDb.sql("update t_cal_balance set fperiod = 202602 where fid = 6001; update t_cal_costadjust_entry set finvbillentryid = 9001;"
                + "insert into t_cal_balance_detail (fentryid, fid, fcostsubelementid, fsub_periodendqty, fsub_periodendactualcost) values (60011, 6001, " + SUB + ", 10, 100)");
        entry(5001, 50012, 703, 20, "", 9001);
        bill(5002, "B", "C");
        entry(5002, 50021, 702, 7, "", 0);
        bill(5003, "A", "A");
        entry(5003, 50031, 701, 5, "IN-1", 0);
        entry(5003, 50032, 703, 3, "IN-2", 9001);
        // One run audits all three bills, so the balance rows below add up entries from different
        // bills.
        assertEquals(List.of("audit done: CA-001,CA-5002,CA-5003"), run("audit", Map.of(), 5001L, 5002L, 5003L));
        // 6001 keeps period 202602 and gets end period 202603, with its end quantity 10 and end
        // cost 100 unchanged and no in-cost.
        assertEquals("202602 202603 10 100 0 100", q("select fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fperiodinactualcost, fperiodbeginactualcost from t_cal_balance where fid = 6001"));
        // Range 701 begins at 100 carried from 6001, takes in 30 + 5 = 35 and ends at 135. Range
        // 702 takes the hand-imported 7, and range 703 takes the FIFO 20 + 3 = 23. Each row is
        // open-ended with end period 999912.
        assertEquals("701 999912 10 100 35 135; 702 999912 0 0 7 7; 703 999912 0 0 23 23", q("select fcalrangeid, fendperiod, fperiodendqty, fperiodbeginactualcost,"
                + " fperiodinactualcost, fperiodendactualcost from t_cal_balance where fperiod = 202603 order by 1"));
        assertEquals("100 35 135", q("select fsub_periodbeginactualcost, fsub_periodinactualcost, fsub_periodendactualcost from t_cal_balance_detail d"
                + " join t_cal_balance b on b.fid = d.fid where b.fperiod = 202603 and b.fcalrangeid = 701"));
        // Only 5002's standard-cost entry of 7 becomes a purchase difference. Recent cost takes
        // only 50011's 30. Layer 9101 rises by 50012's 20 to 120 but not by 50032's 3, and layer
        // 9102 of account 302 stays at 200.
        assertEquals("702 202603 7", q("select fcalrangeid, fperiod, fdiffamt from t_cal_purpricediff"));
        assertEquals("30", q("select frecentcost from t_cal_recentcost"));
        assertEquals("120; 200", q("select factualcost from t_cal_fifolayer order by fid"));
    }

    /**
     * With newBalance set, audit posts to t_cal_bal and t_cal_bal_sp instead of t_cal_balance, and
     * a failed direction check leaves none of the run's writes behind.
     */
    @Test
    void newBalanceModelWithExportRecordsAndDirectionCheck() {
        param("newBalance");
        // An adjustment of -200 against 5 units costing 50 would leave a cost of -150 beside a
        // positive quantity.
        TestDb.sql("insert into t_cal_bal (fid, fkeycol, fperiod, fendperiod, fcostsubelementid, fbaseqty_bal, factualcost_bal) values (7001, '1_301_11_701_1001_0_0_0_0_0_0', 202602, 999912, " + SUB + ", 5, 50);"
                + "update t_cal_costadjust_entry set fadjustamt = -200");
        Map<String, String> options = Map.of(EXPORT, "", "checkBalQtyAmtDc", "");
        assertEquals(List.of("audit failed: 出单失败：出单后造成余额表中存在数量和金额方向不一致的数据."), run("audit", options, 5001L));
        // After the failure, 7001 is still open-ended and no split or export row exists.
        assertEquals("7001 999912 0 0", q("select fid, fendperiod, (select count(*) from t_cal_bal_sp), (select count(*) from t_cal_balance_costadjust) from t_cal_bal"));
        TestDb.sql("update t_cal_costadjust_entry set fadjustamt = 30");
        // A second entry of 20 for material 1002 needs a balance row of its own.
        entry(5001, 50012, 701, 20, "", 0);
        TestDb.sql("update t_cal_costadjust_entry set fmaterialid = 1002 where fentryid = 50012");
        assertEquals(List.of("audit done: CA-001"), run("audit", options, 5001L));
        // Rows are ordered by period, then in-cost. 7001 is closed at 202603 and keeps 50;
        // material 1002's new row takes in 20 and holds 20; material 1001's new row begins at 50,
        // takes in 30 and ends at 80.
        assertEquals("202602 202603 0 0 50; 202603 999912 0 20 20; 202603 999912 50 30 80", q("select fperiod, fendperiod, factualcost, factualcost_in, factualcost_bal from t_cal_bal order by 1, 4"));
        assertEquals("5001 50011 1_301_11_701_1001_0_0_0_0_0_0 202603 " + SUB + " 30", q("select fbillid, fentryid, fkeycol, fperiod, fcostsubelement, famount from t_cal_bal_sp where fentryid = 50011"));
        // each entry's export record is on its own balance
        assertEquals("1001 202603 5001 CA-001 30 true; 1002 202603 5001 CA-001 20 true", q("select substring(b.fkeycol, 14, 4), b.fperiod, c.fcostadjustbillid, c.fcostadjustbillno,"
                + " c.fadjustamt, c.fexportflag from t_cal_balance_costadjust c join t_cal_bal b on b.fid = c.fbalanceid order by 1"));
        // The old balance table is not touched in this model.
        assertEquals("100", q("select fperiodendactualcost from t_cal_balance"));
    }

    /**
     * The same check runs on the old model. A failed run leaves status, balance, export and detail
     * tables as they were. Without the check, -200 posts. A later bill on a balance that already
     * carries an export record is refused.
     */
    @Test
    void oldModelExportRecordsDirectionCheckAndDuplicates() {
        // With 6001 moved to 202602, audit posts to a new 202603 row, and that row is where the
        // export record lands.
        TestDb.sql("update t_cal_costadjust_entry set fadjustamt = -200; update t_cal_balance set fperiod = 202602");
        assertEquals(List.of("audit failed: 出单失败：出单后造成余额表中存在数量和金额方向不一致的数据."), run("audit", Map.of(EXPORT, "", "checkBalQtyAmtDc", ""), 5001L));
        assertEquals("B 100 0 0", q("select fbillstatus, (select fperiodendactualcost from t_cal_balance), (select count(*) from t_cal_balance_costadjust),"
                + " (select count(*) from t_cal_costadjust_detail) from t_cal_costadjust"));
        assertEquals(List.of("audit done: CA-001"), run("audit", Map.of(EXPORT, ""), 5001L));
        // The new row begins at 100 and takes -200, ending at -100; this is accepted because
        // checkBalQtyAmtDc is not set.
        assertEquals("202603 5001 CA-001 -200 true -100", q("select b.fperiod, c.fcostadjustbillid, c.fcostadjustbillno, c.fadjustamt, c.fexportflag,"
                + " b.fperiodendactualcost from t_cal_balance_costadjust c join t_cal_balance b on b.fid = c.fbalanceid"));
        bill(5002, "B", "A");
        entry(5002, 50021, 701, 10, "", 0);
        // Bill 5002 posts to the same balance, whose export record from 5001 makes the run fail.
        assertEquals(List.of("audit failed: 出单失败：数据已出单请刷新后再操作"), run("audit", Map.of(EXPORT, ""), 5002L));
    }

    /**
     * With entrySplitIntimeCal set, the entries of actual cost bills go to t_cal_intimepool with
     * action audit instead of being posted. 5002's standard-cost entry is still posted to its
     * balance and as a purchase difference.
     */
    @Test
    void inTimePoolTakesInTimeEntriesAndPostsTheRest() {
        // 5002 has a standard-cost entry (period-end queue); 5003 is an end-balance bill, posted for the export and its check, then taken back
        param("entrySplitIntimeCal");
        entry(5001, 50012, 703, 20, "", 9001);
        bill(5002, "B", "C");
        entry(5002, 50021, 702, 7, "", 0);
        bill(5003, "B", "B");
        entry(5003, 50031, 0, -200, "", 0);
        // 5003's -200 would take balance 6001 to a cost of -100, so the check fails the run
        // although 5003's entry ends up in the pool.
        assertEquals(List.of("audit failed: 出单失败：出单后造成余额表中存在数量和金额方向不一致的数据."),
                run("audit", Map.of(EXPORT, "", "checkBalQtyAmtDc", ""), 5001L, 5002L, 5003L));
        assertEquals(List.of("audit done: CA-001,CA-5002,CA-5003"), run("audit", Map.of(EXPORT, ""), 5001L, 5002L, 5003L));
        // There is one pool row for each entry of 5001 and 5003, and none for 5002.
        assertEquals("5001 50011 cal_costadjust_subentity audit false; 5001 50012 cal_costadjust_subentity audit false; 5003 50031 cal_costadjust_subentity audit false",
                q("select fbillid, fentryid, fentity, faction, fisdeletebill from t_cal_intimepool order by 2"));
        // Range 701 stays at 100, because 5003's posting was taken back and 5001's entries were
        // pooled; 702 holds 5002's 7.
        assertEquals("701 100; 702 7", q("select fcalrangeid, fperiodendactualcost from t_cal_balance order by 1"));
        // Because 50012 was pooled, there is no recent cost and layer 9101 stays at 100.
        assertEquals("7 0 100", q("select (select fdiffamt from t_cal_purpricediff), (select count(*) from t_cal_recentcost), (select factualcost from t_cal_fifolayer where fid = 9101)"));
        // 5001 and 5003 still get export records on 6001, though none of their amounts stays on
        // it.
        assertEquals("5001 6001; 5003 6001", q("select fcostadjustbillid, fbalanceid from t_cal_balance_costadjust where fcostadjustbillid <> 5002 order by 1"));
    }

    /**
     * In the new model with createtype D, the range 701 entry goes to the pool, and only the
     * standard-cost entry of 7 reaches t_cal_bal_sp.
     */
    @Test
    void newModelInTimePostsOnlyEntriesLeftOutOfThePool() {
        param("newBalance");
        param("entrySplitIntimeCal");
        TestDb.sql("update t_cal_costadjust set fcreatetype = 'D' where fid = 5001");
        entry(5001, 50012, 702, 7, "", 0);
        assertEquals(List.of("audit done: CA-001"), run("audit", Map.of(), 5001L));
        assertEquals("50011", q("select fentryid from t_cal_intimepool"));
        assertEquals("50012 7", q("select fentryid, famount from t_cal_bal_sp"));
    }

    /**
     * With ignoreop, the bill is still audited and gets its detail row of 30, but balance 6001
     * stays at 100 and no recent cost is written.
     */
    @Test
    void ignoreopSkipsTheEnd() {
        assertEquals(List.of("audit done: CA-001"), run("audit", Map.of("ignoreop", ""), 5001L));
        assertEquals("C 30 100 0", q("select fbillstatus, (select fadjustamt from t_cal_costadjust_detail), (select fperiodendactualcost from t_cal_balance),"
                + " (select count(*) from t_cal_recentcost) from t_cal_costadjust"));
    }
}
