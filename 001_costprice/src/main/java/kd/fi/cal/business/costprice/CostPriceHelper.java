package kd.fi.cal.business.costprice;

import java.util.List;
import java.util.Set;

import kd.fi.cal.common.model.CostPriceResultInfo;

public class CostPriceHelper extends AbstractCostPriceHelper {
    public List<CostPriceResultInfo> costPrice(long schemeId, Set<Long> costRecordEntryIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
