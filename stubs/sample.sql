-- Sample data for the runner: one cost adjustment bill (id 5001) and what its audit needs.
-- mvn -q compile exec:java -Dexec.args="--sql stubs/sample.sql audit cal_costadjustbill 5001"
delete from t_cal_costadjust_detail where fentryid in (select fentryid from t_cal_costadjust_entry where fid = 5001);
delete from t_cal_costadjust_entry where fid = 5001;
delete from t_cal_costadjust where fid = 5001;
merge into t_bd_period (fid, fnumber, fperiodtype, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) key (fid) values
 (202601, '2026-01', 1, 2026, 1, '2026-01-01', '2026-01-31 23:59:59', false),
 (202602, '2026-02', 1, 2026, 2, '2026-02-01', '2026-02-28 23:59:59', false),
 (202603, '2026-03', 1, 2026, 3, '2026-03-01', '2026-03-31 23:59:59', false);
merge into t_bd_currency (fid, fnumber, famtprecision) key (fid) values (1, 'CNY', 2);
merge into t_bd_material (fid, fnumber, fname) key (fid) values (1001, 'M1', '钢材'), (1002, 'M2', '铜材');
merge into t_cal_bd_dividebasis (fid, fnumber, fdividebasis) key (fid) values (501, 'DB1', 'storageorgunit');
merge into t_cal_bd_caldimension (fid, fnumber, fcaldimension) key (fid) values (601, 'DIM1', 'lot');
merge into t_cal_bd_costaccount (fid, fnumber, fname, fcalorg, fdividebasisid) key (fid) values (301, 'CA1', '主账簿', 1, 501);
merge into t_cal_sysctrlentity (fid, fcalorg) key (fid) values (401, 1);
merge into t_cal_sysctrlentity_entry (fentryid, fid, fcostaccountid, fisenabled, fcurrentperiodid) key (fentryid) values (4011, 401, 301, true, 202603);
merge into t_cal_bd_calrange (fid, fnumber, fcalorg, fstatus, fenable, faccounttype) key (fid) values (701, 'R1', 1, 'C', '1', 'A');
merge into t_cal_bd_calrange_entry (fentryid, fid, fstorageorgunit, fwarehouse) key (fentryid) values (7011, 701, 11, 0);
merge into t_cal_balance (fid, fcalorg, fcostaccountid, fcalrangeid, fmaterialid, fstorageorgunit, fperiod, fendperiod,
 fperiodbeginqty, fperiodbeginactualcost, fperiodinqty, fperiodinactualcost, fperiodendqty, fperiodendactualcost) key (fid) values
 (6001, 1, 301, 701, 1001, 11, 202603, 999912, 10, 100, 0, 0, 10, 100);
insert into t_cal_costadjust (fid, fbillno, fbillstatus, fbizdate, fbookdate, fcalorg, fcostaccountid, fstorageorgunit, fcurrencyid, fdifftype, fcreatetype) values
 (5001, 'CA-001', 'B', '2026-03-15 10:30:00', '2026-03-15 10:30:00', 1, 301, 11, 1, 'B', 'A');
insert into t_cal_costadjust_entry (fentryid, fid, fmaterialid, fadjustamt) values (50011, 5001, 1001, 30);
