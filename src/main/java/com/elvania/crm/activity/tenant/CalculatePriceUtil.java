/*
 * Prices call minutes at one unit rate up to 100000 minutes, and at a lower rate applied to the
 * whole amount above that.
 */
package com.elvania.crm.activity.tenant;

public class CalculatePriceUtil
{
    // 通话初始单价
    public static final double CALL_PRICE_LESS_100000 = 0.12;
    // 通话扩容单价
    public static final double CALL_PRICE_MORE_100000 = 0.1;

    /**
     * 计算购买通话时长的费用
     * 
     * @param minute
     * @return
     */
    public static double calculateCallPrice(long minute)
    {
        double price = 0D;
        // E.g. 100000 minutes costs about 12000, and 200000 about 20000.
        if (minute <= 100000)
        {
            price = minute * CALL_PRICE_LESS_100000;
        } else
        {
            price = minute * CALL_PRICE_MORE_100000;
        }
        return price;
    }
}
