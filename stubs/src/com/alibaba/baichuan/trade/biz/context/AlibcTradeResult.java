// Stand-in for the Alibaba Baichuan trade SDK (not served by any registry): a trade result.
package com.alibaba.baichuan.trade.biz.context;

import java.util.List;

public class AlibcTradeResult {
    /** The orders of a payment. */
    public static class PayResult {
        public List<String> paySuccessOrders;
    }

    public AlibcResultType resultType;
    public PayResult payResult;
}
