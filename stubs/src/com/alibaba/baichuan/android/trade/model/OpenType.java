// Stand-in for the Alibaba Baichuan trade SDK (not served by any registry): how a page is opened.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    H5,
    Native
}
