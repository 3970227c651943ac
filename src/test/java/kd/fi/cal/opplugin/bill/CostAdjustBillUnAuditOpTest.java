/*
 * Checks the cost adjustment bill's unaudit operation. Each test first audits bills with the audit
 * tests' static helpers, then compares the STATE query and bill statuses before and after unaudit.
 * The tests cover a full restore, the validators that leave bills out and the options that waive
 * them, rollback in the old and new balance models and through the in-time pool, and ignoreop.
 */
package kd.fi.cal.opplugin.bill;

import static kd.fi.cal.opplugin.bill.CostAdjustBillAuditOpTest.bill;
import static kd.fi.cal.opplugin.bill.CostAdjustBillAuditOpTest.entry;
import static kd.fi.cal.opplugin.bill.CostAdjustBillAuditOpTest.param;
import static kd.fi.cal.opplugin.bill.CostAdjustBillAuditOpTest.q;
import static kd.fi.cal.opplugin.bill.CostAdjustBillAuditOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.TestDb;

class CostAdjustBillUnAuditOpTest {
    /** Balance 6001 end cost, recent cost, FIFO layers of accounts 301 and 302, purchase difference. */
    private static final String STATE = "select (select fperiodendactualcost from t_cal_balance where fid = 6001), (select frecentcost from t_cal_recentcost),"
            + " (select factualcost from t_cal_fifolayer where fid = 9101), (select factualcost from t_cal_fifolayer where fid = 9102), (select coalesce(sum(fdiffamt), 0) from t_cal_purpricediff)";

    @BeforeEach
    void setUp() {
        CostAdjustBillAuditOpTest.data();
        // A recent cost of 50 on range 701 for SUB, so audit's 30 reads as 80 and its rollback as
        // 50 again.
        TestDb.sql("insert into t_cal_recentcost (fid, fcalorg, fcostaccountid, fstorageorgunit, fcalrangeid, fmaterialid, fcostsubelementid, frecentqty, frecentcost)"
                + " values (9201, 1, 301, 11, 701, 1001, " + CostAdjustBillAuditOpTest.SUB + ", 5, 50)");
    }

    @Test
    void unauditRestoresAuditedBill() {
        entry(5001, 50012, 703, 20, "", 9001);
        run("audit", Map.of(), 5001L);
        // Audit adds 30 to balance 6001 (100 → 130) and to recent cost (50 → 80), and 20 to layer
        // 9101 (100 → 120); layer 9102 of account 302 is not touched.
        assertEquals("130 80 120 200 0", q(STATE));
        assertEquals(List.of("unaudit done: CA-001"), run("unaudit", Map.of(), 5001L));
        assertEquals("100 50 100 200 0", q(STATE));
        // Header and both entries are back to statuses B and A.
        assertEquals("B A; B A", q("select fbillstatus, fentrystatus from t_cal_costadjust h join t_cal_costadjust_entry e on e.fid = h.fid"));
        // No in-cost remains on any balance, and no balance detail keeps an end cost.
        assertEquals("0 0", q("select sum(abs(fperiodinactualcost)), (select sum(abs(fsub_periodendactualcost)) from t_cal_balance_detail) from t_cal_balance"));
    }

    /**
     * Validators either fail the whole run or leave single bills out with lines of their own, and
     * some checks can be waived per run by options.
     */
    @Test
    void validatorsLeaveOutBadBills() {
        // 5002 standard difference from an inventory bill, 5003 create type E, 5004 from a cost update apply bill, 5005 with a voucher, 5006 before the period
        bill(5002, "A", "A");
        bill(5003, "B", "E");
        bill(5004, "B", "A");
        bill(5005, "B", "A");
        bill(5006, "B", "A");
        bill(5007, "B", "A");
        entry(5002, 50021, 701, 10, "IN-1", 0);
        entry(5002, 50022, 701, 10, "", 0);
        entry(5004, 50041, 701, 10, "", 0);
        // The last statement marks every bill audited, 5001 included, so only the validators
        // decide; disabling sysctrl entry 4012 is what 5007's account 302 is refused for.
        TestDb.sql("update t_cal_costadjust_entry set finvbizentityobject = 'cal_costupdateapplybill' where fentryid = 50041;"
                + "insert into t_ai_daptracker (fid, fsourcebillid) values (1, 5005);"
                + "update t_cal_costadjust set fbookdate = '2026-02-28' where fid = 5006;"
                + "update t_cal_costadjust set fcostaccountid = 302 where fid = 5007;"
                + "update t_cal_sysctrlentity_entry set fisenabled = false where fentryid = 4012;"
                + "update t_cal_costadjust set fbillstatus = 'C'");
        // The failure for 5007's account stops the whole run, so 5001 is not unaudited either, as
        // the next count shows.
        assertEquals(List.of("unaudit failed: 成本账簿【副账簿】未结束初始化，不允许反审核"), run("unaudit", Map.of("ignoreop", ""), 5001L, 5007L));
        assertEquals("0", q("select count(*) from t_cal_costadjust where fbillstatus = 'B'"));
        // Lines for left-out bills come in no fixed order here, so each expected start is looked
        // for in any line; 5003's text is checked only up to its first words.
        List<String> out = run("unaudit", Map.of("ignoreop", ""), 5001L, 5002L, 5003L, 5004L, 5005L, 5006L);
        assertEquals(6, out.size());
        for (String line : List.of("CA-5006: 单据编号：【CA-5006】记账日期早于成本账簿当前期间，不允许反审核。", "CA-5002: 非手工新增的标准成本差异单不允许反审核",
                "CA-5003: 只有创建类型为", "CA-5004: 成本更新申请单生成的成本调整单不允许反审核。", "CA-5005: 成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证！", "unaudit done: CA-001")) {
            assertTrue(out.stream().anyMatch(l -> l.startsWith(line)), line);
        }
        // Either diffAlloc or unwriteoff lets 5002, 5003 and 5004 through, and ignorevouchermap,
        // keyed by bill id, lets 5005 through despite its voucher tracker row; none of these
        // options waives 5006's early book date.
        for (String skip : List.of("diffAlloc", "unwriteoff")) {
            assertEquals(List.of("CA-5006: 单据编号：【CA-5006】记账日期早于成本账簿当前期间，不允许反审核。", "unaudit done: CA-5002,CA-5003,CA-5004,CA-5005"),
                    run("unaudit", Map.of("ignoreop", "", skip, "", "ignorevouchermap", "{\"5005\": true}"), 5002L, 5003L, 5004L, 5005L, 5006L));
        }
        // A map entry for bill 5001 does not waive 5005's voucher.
        assertEquals(List.of("CA-5005: 成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证！", "unaudit: no bill passed"),
                run("unaudit", Map.of("ignoreop", "", "diffAlloc", "", "ignorevouchermap", "{\"5001\": true}"), 5005L));
    }

    /**
     * Bills in accounts 301 and 302 are audited, then unaudited with diffAlloc, which brings every
     * figure of STATE back to its start.
     */
    @Test
    void rollsBackOldModelPurchaseDifferenceAndActualCostBillsOnly() {
        // 5002 in cost account 302 also has a standard-cost entry; 5003 is a standard difference bill
        entry(5001, 50012, 703, 20, "", 9001);
        bill(5002, "B", "C");
        TestDb.sql("update t_cal_costadjust set fcostaccountid = 302 where fid = 5002");
        entry(5002, 50021, 703, 10, "", 9001);
        entry(5002, 50022, 702, 7, "", 0);
        bill(5003, "A", "A");
        entry(5003, 50031, 701, 5, "IN-1", 0);
        entry(5003, 50032, 703, 3, "IN-2", 9001);
        run("audit", Map.of(), 5001L, 5002L, 5003L);
        // 135 = 100 + 30 + 5, where 5 comes from the standard difference bill's 701 entry; 80 = 50
        // + 30. Layer 9101 gets 5001's 20, layer 9102 of account 302 gets 5002's 10 (200 → 210),
        // and 7 is 5002's purchase difference.
        assertEquals("135 80 120 210 7", q(STATE));
        assertEquals(List.of("unaudit done: CA-001,CA-5002,CA-5003"), run("unaudit", Map.of("diffAlloc", ""), 5001L, 5002L, 5003L));
        assertEquals("100 50 100 200 0", q(STATE));
        assertEquals("0", q("select sum(abs(fperiodinactualcost)) from t_cal_balance"));
    }

    @Test
    void rollsBackNewBalanceModel() {
        param("newBalance");
        TestDb.sql("insert into t_cal_bal (fid, fkeycol, fperiod, fendperiod, fcostsubelementid, factualcost_bal) values (7001, '1_301_11_701_1001_0_0_0_0_0_0', 202602, 999912, "
                + CostAdjustBillAuditOpTest.SUB + ", 50)");
        run("audit", Map.of(), 5001L);
        // Audit opens a 202603 row that takes in 30 on top of 7001's 50.
        assertEquals("202602 0 50; 202603 30 80", q("select fperiod, factualcost_in, factualcost_bal from t_cal_bal order by 1"));
        assertEquals(List.of("unaudit done: CA-001"), run("unaudit", Map.of(), 5001L));
        // Unaudit keeps the 202603 row but clears its in-cost, bringing it back to 50.
        assertEquals("202602 0 50; 202603 0 50", q("select fperiod, factualcost_in, factualcost_bal from t_cal_bal order by 1"));
        // The split rows are gone, and the old balance and recent cost never moved.
        assertEquals("0 100 50", q("select count(*), (select fperiodendactualcost from t_cal_balance), (select frecentcost from t_cal_recentcost) from t_cal_bal_sp"));
    }

    @Test
    void inTimePoolTakesInTimeEntriesAndRollsBackTheRest() {
        param("entrySplitIntimeCal");
        TestDb.sql("update t_cal_costadjust set fcreatetype = 'C'");
        entry(5001, 50012, 702, 7, "", 0);
        entry(5001, 50013, 703, 20, "", 9001);
        run("audit", Map.of(), 5001L);
        // With the split and createtype C, only the standard-cost entry of 7 is posted, as a
        // purchase difference; the 701 and FIFO entries go to the pool.
        assertEquals("100 50 100 200 7", q(STATE));
        assertEquals(List.of("unaudit done: CA-001"), run("unaudit", Map.of(), 5001L));
        assertEquals("100 50 100 200 0", q(STATE));
        // Range 702's balance row remains after unaudit, with end cost 0.
        assertEquals("0", q("select fperiodendactualcost from t_cal_balance where fcalrangeid = 702"));
        run("unaudit", Map.of("isdeletebill", "false"), 5001L);
        // Each unaudit run adds unaudit rows for 50011 and 50013 beside their audit rows, one run
        // with fisdeletebill false and the other with true; 50012 never enters the pool.
        assertEquals("audit false 50011; audit false 50013; unaudit false 50011; unaudit false 50013; unaudit true 50011; unaudit true 50013",
                q("select faction, fisdeletebill, fentryid from t_cal_intimepool where fbillid = 5001 and fentity = 'cal_costadjust_subentity' order by 1, 2, 3"));
    }

    @Test
    void ignoreopSkipsEverything() {
        run("audit", Map.of(), 5001L);
        assertEquals(List.of("unaudit done: CA-001"), run("unaudit", Map.of("ignoreop", ""), 5001L));
        // Every figure the audit posted stays: balance 130 and recent cost 80.
        assertEquals("130 80 100 200 0", q(STATE));
        // The header goes back to B, but the entry status stays C.
        assertEquals("B C", q("select fbillstatus, fentrystatus from t_cal_costadjust h join t_cal_costadjust_entry e on e.fid = h.fid"));
    }
}
