package kd.fi.cal.common.constant;

/**
 * 核算参数（cal_dbparam）的参数键
 */
public class CalDbParamConstant {
    /** 分录拆分逐笔及时核算 */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entrySplitIntimeCal";
    /** 取价按库存组织拆分 */
    public static final String GET_PRICE_INVORG_SPLIT = "getPriceInvOrgSplit";
    /** 使用新余额表 */
    public static final String NEW_BALANCE = "newBalance";
    /** 分录公共扩展字段（逗号分隔） */
    public static final String EX_FIELDS = "exFields";
}
