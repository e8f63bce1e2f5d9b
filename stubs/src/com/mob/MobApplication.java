// Stand-in for the ShareSDK (Mob) application base class (not served by any registry): a plain Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
