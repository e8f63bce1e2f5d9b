// Stand-in for the Alibaba UT analytics team-work hook (not served by any registry): records nothing.
package com.ut.mini.internal;

import java.util.Map;

public class UTTeamWork {
    private static final UTTeamWork INSTANCE = new UTTeamWork();

    public static UTTeamWork getInstance() {
        return INSTANCE;
    }

    public void turnOnRealTimeDebug(Map<String, String> params) {
    }
}
