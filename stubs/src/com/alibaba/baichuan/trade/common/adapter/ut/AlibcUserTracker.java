// Stand-in for the Alibaba Baichuan user tracker (not served by any registry): records nothing.
package com.alibaba.baichuan.trade.common.adapter.ut;

public class AlibcUserTracker {
    private static final AlibcUserTracker INSTANCE = new AlibcUserTracker();

    public static AlibcUserTracker getInstance() {
        return INSTANCE;
    }

    public void sendInitHit4DAU(String type, String version) {
    }
}
