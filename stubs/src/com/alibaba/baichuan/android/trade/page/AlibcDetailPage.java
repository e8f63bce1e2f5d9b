// Stand-in for the Alibaba Baichuan trade SDK (not served by any registry): an item page given by the item id.
package com.alibaba.baichuan.android.trade.page;

public class AlibcDetailPage extends AlibcBasePage {
    private final String itemId;

    public AlibcDetailPage(String itemId) {
        this.itemId = itemId;
    }

    /** A plain item page address; it is only handed to the WebView, never fetched here. */
    @Override
    public String getUrl() {
        return "https://item.taobao.com/item.htm?id=" + itemId;
    }
}
