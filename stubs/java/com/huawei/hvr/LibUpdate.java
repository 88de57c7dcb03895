/*
 * Stand-in for the SDK server app's (com.huawei.hvrsdkserverapp) 1.0 update entry, which
 * LibUpdateClient runs from the classes.dex taken out of that app's APK. It loads the libraries of
 * the server's native library folder, as the package manager gives it, the way the 2.0 entry does.
 */
package com.huawei.hvr;

import android.content.Context;

public class LibUpdate {
    private final Context mContext;

    public LibUpdate(Context context) {
        mContext = context;
    }

    public Boolean updateAndLoad() throws Exception {
        String libPath = mContext.getPackageManager()
                .getApplicationInfo("com.huawei.hvrsdkserverapp", 0).nativeLibraryDir;
        return new LibUpdateServer(mContext, null, LibUpdateClient.class, libPath).update();
    }
}
