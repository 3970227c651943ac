-- Preset data of cost accounting: the direct-material cost element, the price library and the price types.
merge into t_cal_bd_costelement (fid, fnumber, fname) key (fid) values (773175233367685001, 'CE01', '直接材料');
merge into t_cal_bd_costsubelement (fid, fnumber, fname, fcostelementid) key (fid) values (773175233367685120, 'CE01-01', '直接材料', 773175233367685001);

merge into t_meta_entityobject (fid, fnumber, fname) key (fid) values (752057291171328101, 'cal_costrecord', '成本记录');
merge into t_meta_entityobject (fid, fnumber, fname) key (fid) values (752057291171328102, 'cal_balance', '核算余额表');
merge into t_meta_entityobject (fid, fnumber, fname) key (fid) values (752057291171328103, 'cal_recentcost', '最新成本');

merge into t_cal_pricelib (fid, fnumber) key (fid) values (747819409392815104, 'PRICELIB');
merge into t_cal_pricelib_entry (fentryid, fid, fpricenum, fpricename, fisdetail, fcostsubelementid, fpriceexp_tag) key (fentryid) values
  (747819409392815111, 747819409392815104, 'CR_UNIT', '成本记录单位成本', false, 0, 'actualcost/baseqty'),
  (747819409392815112, 747819409392815104, 'CR_DETAIL', '成本记录明细单位成本', true, 773175233367685120, 'actualcost/baseqty'),
  (747819409392815113, 747819409392815104, 'BAL_AVG', '余额表加权平均单价', false, 0, '(periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty)'),
  (747819409392815114, 747819409392815104, 'BAL_BEGIN', '余额表期初单价', false, 0, 'periodbeginactualcost/periodbeginqty'),
  (747819409392815115, 747819409392815104, 'BAL_DETAIL', '余额表明细期初单价', true, 773175233367685120, 'periodbeginactualcost/periodbeginqty'),
  (747819409392815116, 747819409392815104, 'RECENT_UNIT', '最新单位成本', false, 0, 'recentcost/recentqty'),
  (747819409392815117, 747819409392815104, 'RECENT_DETAIL', '最新明细单位成本', true, 773175233367685120, 'recentcost/recentqty'),
  (747819409392815118, 747819409392815104, 'UNITACTUALCOST', '单位实际成本', false, 0, 'unitactualcost'),
  (747819409392815119, 747819409392815104, 'UNITMATERIALCOST', '单位材料成本', false, 0, 'unitmaterialcost'),
  (747819409392815120, 747819409392815104, 'DETAIL_UNITCOST', '明细单位成本', true, 0, 'unitactualcost');

merge into t_cal_costprice (fid, fnumber) key (fid) values (752057291171328000, 'COSTPRICE');
merge into t_cal_costprice_entry (fentryid, fid, fpricenum, fentityobjectid, fbillfilter_tag, fpricepluginid, fbeforeperiod, ftype) key (fentryid) values
  (752057291171328011, 752057291171328000, 'CR_LATEST', 752057291171328101, '', 0, 0, 'A'),
  (752057291171328012, 752057291171328000, 'CR_PERIOD', 752057291171328101, '', 0, 0, 'B'),
  (752057291171328013, 752057291171328000, 'CR_SELF', 752057291171328101, '', 0, 0, 'C'),
  (752057291171328014, 752057291171328000, 'CR_BEFORE', 752057291171328101, '', 0, 3, 'A'),
  (752057291171328015, 752057291171328000, 'BALANCE', 752057291171328102, '', 0, 0, 'A'),
  (752057291171328016, 752057291171328000, 'RECENTCOST', 752057291171328103, '', 0, 0, 'A');

merge into t_cal_priceplugin (fid, fnumber, fplugin) key (fid) values (752057291171328201, 'RECENTCOST_PLUGIN', 'kd.fi.cal.business.costprice.RecentCostPricePlugin');
merge into t_cal_costprice_entry (fentryid, fid, fpricenum, fentityobjectid, fbillfilter_tag, fpricepluginid, fbeforeperiod, ftype) key (fentryid) values
  (752057291171328017, 752057291171328000, 'RECENT_PLUGIN', 752057291171328103, '', 752057291171328201, 0, 'A');
