// Stand-in for the Alibaba Baichuan trade SDK (not served by any registry): a page to show.
package com.alibaba.baichuan.android.trade.page;

public abstract class AlibcBasePage {
    /** The address handed to the WebView. */
    public abstract String getUrl();
}
