// Stand-in for the Walle channel reader (not served by any registry): the app asks it for the
// distribution channel it was packaged for. This one reads the "channel" meta-data of the
// application's manifest, and answers null when there is none.
package com.meituan.android.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Walle itself reads the channel from the APK's signing block, not from the manifest.
            return info.metaData == null ? null : info.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
