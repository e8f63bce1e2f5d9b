// Stand-in for the Alibaba Baichuan login SDK (not served by any registry): login/logout callback.
package com.alibaba.baichuan.trade.biz.login;

public interface AlibcLoginCallback {
    void onSuccess(int code);

    void onFailure(int code, String msg);
}
