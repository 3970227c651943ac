/*
 * Runs the cost pricing service end to end on a test database. Each case seeds two cost records, a
 * pricing scheme and one scheme row, then applies extra SQL and prices scheme 1 for the given
 * entries through Runner.price. It checks both the returned results and the amounts written back
 * to entry and detail rows. The cases cover cost record, balance and recent-cost sources, summary
 * and detail prices, price dimensions, bill filters, the storage org split parameter, and scheme
 * rows applied in order with a plug-in row.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.TestDb;
import kd.fi.cal.common.model.CostPriceResultInfo;

class CostPriceHelperTest {
    /**
     * The same number as the preset direct-material sub-element in CostElementHelper, so every
     * seeded detail row uses that sub-element.
     */
    private static final String SUB = "773175233367685120";

    /** Source cost record 9001 (10 for 100) and cost record 9002 to price (entry 90021, 5 units), scheme 1. */
    private static List<CostPriceResultInfo> price(String scheme, String extra) {
        TestDb.open();
        TestDb.sql("insert into t_cal_costrecord (fid, fbillno, fbizbillid, fbookdate, fauditdate, fcalorg, fcostaccountid, fstorageorgunit, fperiodid, flocalcurrencyid) values"
                + " (9001, 'CR1', 8001, '2026-03-05', '2026-03-05', 1, 301, 11, 202603, 1), (9002, 'CR2', 8002, '2026-03-10', '2026-03-10', 1, 301, 11, 202603, 1);"
                + "insert into t_cal_costrecord_entry (fentryid, fid, fmaterialid, fcalrangeid, fentrystatus, fbaseqty, funitactualcost, factualcost) values"
                + " (90011, 9001, 1001, 701, 'C', 10, 10, 100), (90021, 9002, 1001, 701, 'C', 5, 0, 0);"
                + "insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostsubelementid, fbaseqty, funitactualcost, factualcost) values"
                + " (900111, 90011, " + SUB + ", 10, 10, 100), (900211, 90021, " + SUB + ", 5, 0, 0);"
                + "insert into t_cal_costpricescheme (fid, fnumber, fpricedimension) values (1, 'S1', 'A');"
                + "insert into t_cal_costpricescheme_entry (fentryid, fid, fcostprice, fsrcprice, fdestprice, fpricedisplay) values (11, 1, " + scheme + ");" + extra);
        // Only entry 90021 is priced.
        return Runner.price(1L, Set.of(90021L));
    }

    private static String unitCost(String scheme, String extra) {
        // The results are discarded; the case reads the entry's unit cost back from the table
        // instead.
        price(scheme, extra);
        return TestDb.amount("select funitactualcost from t_cal_costrecord_entry where fentryid = 90021");
    }

    private static final String LATEST = "'CR_LATEST', 'CR_UNIT', 'UNITACTUALCOST', '最新成本记录'";
    /**
     * A third source, booked after 9001 and before 9002 in the same period, at 140 for 10 units,
     * which is 14 a unit.
     */
    private static final String CR3 = "insert into t_cal_costrecord (fid, fbillno, fbizbillid, fbookdate, fauditdate, fcalorg, fcostaccountid, fstorageorgunit, fperiodid, flocalcurrencyid)"
            + " values (9003, 'CR3', 8003, '2026-03-06', '2026-03-06', 1, 301, 11, 202603, 1);"
            + "insert into t_cal_costrecord_entry (fentryid, fid, fmaterialid, fcalrangeid, fentrystatus, fbaseqty, funitactualcost, factualcost) values (90031, 9003, 1001, 701, 'C', 10, 14, 140);";

    @Test
    void pricesFromCostRecordsAndWritesBack() {
        // with a fee of 2 a unit, the material is the rest of the total, on the entry and on its direct-material detail row
        List<CostPriceResultInfo> results = price(LATEST, "update t_cal_costrecord_entry set funitfee = 2 where fentryid = 90021");
        // One result per requested entry.
        assertEquals(1, results.size());
        // The summary map is keyed by the lower-case entry field name, here holding 10.
        assertEquals(0, results.get(0).getEntryUnitcostMap().get("unitactualcost").compareTo(java.math.BigDecimal.TEN));
        // Trace: 9001 gives 100 / 10 = 10 a unit, so 5 units cost 50. The fee of 2 a unit leaves 8
        // a unit and 40 of material, and the detail row gets that 40.
        assertEquals("{10, 50, 8, 40}", "{" + String.join(", ", TestDb.amount("select funitactualcost from t_cal_costrecord_entry where fentryid = 90021"),
                TestDb.amount("select factualcost from t_cal_costrecord_entry where fentryid = 90021"),
                TestDb.amount("select funitmaterialcost from t_cal_costrecord_entry where fentryid = 90021"),
                TestDb.amount("select fmaterialcost from t_cal_costrecord_entry where fentryid = 90021")) + "}");
        assertEquals("40", TestDb.amount("select factualcost from t_cal_costrecord_detail where fdetailid = 900211"));
    }

    @Test
    void costRecordPriceTypes() {
        // A: the latest bookdate; B: summed over the current period; C: the entry itself; beforeperiod: earlier periods only
        assertEquals("14", unitCost(LATEST, CR3));
        // The current-period sum gives (100 + 140) / (10 + 10) = 12.
        assertEquals("12", unitCost("'CR_PERIOD', 'CR_UNIT', 'UNITACTUALCOST', '当期'", CR3));
        // The self price uses the entry's own total over its quantity, 60 / 5 = 12; the unit cost
        // of 11 set on it is not used.
        assertEquals("12", unitCost("'CR_SELF', 'CR_UNIT', 'UNITACTUALCOST', '自身'", "update t_cal_costrecord_entry set factualcost = 60, funitactualcost = 11 where fentryid = 90021"));
        // 9001 is moved to an earlier period with a total of 80, giving 80 / 10 = 8; 9003 stays in
        // the current period and is left out.
        assertEquals("8", unitCost("'CR_BEFORE', 'CR_UNIT', 'UNITACTUALCOST', '前期'", CR3
                + "update t_cal_costrecord set fperiodid = 202601, fbookdate = '2026-01-05' where fid = 9001; update t_cal_costrecord_entry set factualcost = 80 where fentryid = 90011"));
        // With fbeforeperiod set to -1 on the CR_BEFORE price definition, the entry stays at 0.
        assertEquals("0", unitCost("'CR_BEFORE', 'CR_UNIT', 'UNITACTUALCOST', '前期'", "update t_cal_costprice_entry set fbeforeperiod = -1 where fpricenum = 'CR_BEFORE'"));
    }

    @Test
    void detailPriceWritesDetailRowsAndEntryTotals() {
        List<CostPriceResultInfo> results = price("'CR_LATEST', 'CR_DETAIL', 'DETAIL_UNITCOST', '明细'", "");
        assertTrue(results.get(0).isDetail());
        // The detail price of 10 goes onto detail row 900211, and the entry total becomes 10 × 5 =
        // 50.
        assertEquals("10", TestDb.amount("select funitactualcost from t_cal_costrecord_detail where fdetailid = 900211"));
        assertEquals("50", TestDb.amount("select factualcost from t_cal_costrecord_entry where fentryid = 90021"));
    }

    @Test
    void balanceAndRecentCostSources() {
        // Each case appends the period, end period and amounts; org, account, range, material and
        // storage org all match entry 90021.
        String balance = "insert into t_cal_balance (fid, fcalorg, fcostaccountid, fcalrangeid, fmaterialid, fstorageorgunit, fperiod, fendperiod, fperiodbeginqty,"
                + " fperiodbeginactualcost, fperiodinqty, fperiodinactualcost, fperiodendqty, fperiodendactualcost) values (2, 1, 301, 701, 1001, 11, ";
        String bal = "insert into t_cal_bal (fid, fcalorg, fcostaccountid, fcalrangeid, fmaterialid, fstorageorgunit, fperiod, fendperiod, fcostsubelementid,"
                + " fbaseqty, factualcost, fbaseqty_bal, factualcost_bal) values (2, 1, 301, 701, 1001, 11, ";
        // Switches the case to the new balance model, whose rows are in t_cal_bal.
        String newModel = "insert into t_cal_dbparam (fid, fparamkey, fparamvalue) values (1, 'newBalance', 'true');";
        // old model: the current period's begin and in amounts; an earlier open row's end amounts for the detail price
        assertEquals("12", unitCost("'BALANCE', 'BAL_AVG', 'UNITACTUALCOST', '余额'", "delete from t_cal_balance;" + balance + "202603, 999912, 10, 100, 10, 140, 20, 240)"));
        // An earlier period's open row with detail end amounts of 110 for 10 gives 11.
        assertEquals("11", unitCost("'BALANCE', 'BAL_DETAIL', 'DETAIL_UNITCOST', '余额明细'", "delete from t_cal_balance;" + balance + "202602, 999912, 10, 100, 0, 0, 10, 110);"
                + "insert into t_cal_balance_detail (fentryid, fid, fcostsubelementid, fsub_periodendqty, fsub_periodendactualcost) values (21, 2, " + SUB + ", 10, 110)"));
        // new model: begin amounts of the current period's row, end amounts of an earlier open row
        assertEquals("12", unitCost("'BALANCE', 'BAL_BEGIN', 'UNITACTUALCOST', '余额'", newModel + bal + "202603, 999912, " + SUB + ", 8, 96, 8, 96)"));
        // End columns 8 and 88 of the earlier row give 88 / 8 = 11.
        assertEquals("11", unitCost("'BALANCE', 'BAL_DETAIL', 'DETAIL_UNITCOST', '余额明细'", newModel + bal + "202602, 999912, " + SUB + ", 8, 96, 8, 88)"));
        String recent = "insert into t_cal_recentcost (fid, fcalorg, fcostaccountid, fcalrangeid, fmaterialid, fstorageorgunit, fcostsubelementid, frecentqty, frecentcost)"
                + " values (1, 1, 301, 701, 1001, 11, " + SUB + ", 4, 36)";
        // A recent quantity of 4 at 36 gives 9 a unit.
        assertEquals("9", unitCost("'RECENTCOST', 'RECENT_DETAIL', 'DETAIL_UNITCOST', '最新明细'", recent));
        // a summary price into the unit material cost rebuilds the total from the parts
        unitCost("'RECENTCOST', 'RECENT_UNIT', 'UNITMATERIALCOST', '最新'", recent + "; update t_cal_costrecord_entry set funitfee = 1 where fentryid = 90021");
        // Unit material 9 plus the unit fee 1 gives a unit cost of 10 and 5 × 10 = 50 in total.
        assertEquals("{9, 10, 50}", "{" + TestDb.amount("select funitmaterialcost from t_cal_costrecord_entry where fentryid = 90021") + ", "
                + TestDb.amount("select funitactualcost from t_cal_costrecord_entry where fentryid = 90021") + ", "
                + TestDb.amount("select factualcost from t_cal_costrecord_entry where fentryid = 90021") + "}");
    }

    @Test
    void priceDimensionsBillFilterAndStorageOrg() {
        String dimB = "update t_cal_costpricescheme set fpricedimension = 'B';";
        // Range 702 gets no range rows; the target moves to it and the source moves to range 703,
        // so only the divide basis can pair them.
        String noRows = dimB + "insert into t_cal_bd_calrange (fid, fnumber, fcalorg, fstatus, fenable) values (702, 'R2', 1, 'C', '1');"
                + "update t_cal_costrecord_entry set fcalrangeid = 702 where fentryid = 90021; update t_cal_costrecord_entry set fcalrangeid = 703 where fentryid = 90011;";
        String dimC = "update t_cal_costpricescheme set fpricedimension = 'C'; update t_cal_costrecord_entry set fcaldimensionid = 601, flot = 5 where fentryid = 90021;";
        // B: same calc range when the range has rows, else the divide basis (storageorgunit); C: the dimension fields (lot) too
        assertEquals("10", unitCost(LATEST, dimB));
        // Once moved to range 0, the source no longer matches, so the entry stays at 0.
        assertEquals("0", unitCost(LATEST, dimB + "update t_cal_costrecord_entry set fcalrangeid = 0 where fentryid = 90011"));
        // The source in range 703 still matches through the shared storage org 11.
        assertEquals("10", unitCost(LATEST, noRows));
        // With the source bill's storage org set to 12, nothing matches.
        assertEquals("0", unitCost(LATEST, noRows + "update t_cal_costrecord set fstorageorgunit = 12 where fid = 9001"));
        // Dimension C also compares lot: 5 on both sides matches, while 6 on the source does not.
        assertEquals("10", unitCost(LATEST, dimC + "update t_cal_costrecord_entry set flot = 5 where fentryid = 90011"));
        assertEquals("0", unitCost(LATEST, dimC + "update t_cal_costrecord_entry set flot = 6 where fentryid = 90011"));
        // A bill filter on the CR_LATEST price definition keeps only source bills whose billno
        // equals the value filled in.
        String filter = "update t_cal_costprice_entry set fbillfilter_tag = '[{\"field\":\"billno\",\"compare\":\"=\",\"value\":\"%s\"}]' where fpricenum = 'CR_LATEST'";
        assertEquals("10", unitCost(LATEST, String.format(filter, "CR1")));
        // No source bill is numbered CRX, so nothing is priced.
        assertEquals("0", unitCost(LATEST, String.format(filter, "CRX")));
        // A current-period balance row of storage org 12, begin 10 at 100, while the cost records
        // carry storage org 11.
        String otherOrg = "update t_cal_costpricescheme set fpricedimension = 'B'; delete from t_cal_balance; insert into t_cal_balance (fid, fcalorg, fcostaccountid, fcalrangeid, fmaterialid, fstorageorgunit,"
                + " fperiod, fendperiod, fperiodbeginqty, fperiodbeginactualcost) values (1, 1, 301, 701, 1001, 12, 202603, 999912, 10, 100);";
        // Without the split parameter, the other storage org's balance is used: 100 / 10 = 10.
        assertEquals("10", unitCost("'BALANCE', 'BAL_BEGIN', 'UNITACTUALCOST', '余额'", otherOrg));
        // With getPriceInvOrgSplit set to true the storage org must match, so the entry stays at
        // 0.
        assertEquals("0", unitCost("'BALANCE', 'BAL_BEGIN', 'UNITACTUALCOST', '余额'", otherOrg
                + "insert into t_cal_dbparam (fid, fparamkey, fparamvalue) values (1, 'getPriceInvOrgSplit', 'true')"));
    }

    @Test
    void schemeRowsInOrderAndPricePlugin() {
        // row 1 prices 90021 from cost records; row 2 (the price plug-in) prices only what is left, 90022 of material 1002
        price(LATEST, "insert into t_cal_costrecord_entry (fentryid, fid, fmaterialid, fcalrangeid, fentrystatus, fbaseqty) values (90022, 9002, 1002, 701, 'C', 2);"
                + "insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostsubelementid, fbaseqty) values (900221, 90022, " + SUB + ", 2);"
                + "insert into t_cal_recentcost (fid, fcostaccountid, fmaterialid, frecentqty, frecentcost) values (1, 301, 1001, 4, 30), (2, 301, 1002, 4, 30);"
                + "insert into t_cal_costpricescheme_entry (fentryid, fid, fcostprice, fsrcprice, fdestprice, fpricedisplay) values (12, 1, 'RECENT_PLUGIN', '', '', '插件')");
        // The helper already priced 90021 alone; this second run prices both entries.
        List<CostPriceResultInfo> results = Runner.price(1L, Set.of(90021L, 90022L));
        assertEquals(2, results.size());
        // 90021 keeps the 10 from row 1 rather than the plug-in's 30 / 4 = 7.5, because row 2
        // prices only the entries row 1 left.
        assertEquals("10", TestDb.amount("select funitactualcost from t_cal_costrecord_entry where fentryid = 90021"));
        // 90022 gets 30 / 4 = 7.5 from the plug-in on its detail row, and 7.5 × 2 = 15 as the
        // entry total.
        assertEquals("{7.5, 15}", "{" + TestDb.amount("select funitactualcost from t_cal_costrecord_detail where fdetailid = 900221") + ", "
                + TestDb.amount("select factualcost from t_cal_costrecord_entry where fentryid = 90022") + "}");
    }
}
