/*
 * Stand-in for the SDK server app's (com.huawei.hvrsdkserverapp) 2.0 update entry, which
 * LibUpdateClient loads from that app. It loads each native library in the server's library
 * folder into the client through the client class's static loadSo(String).
 */
package com.huawei.hvr;

import android.content.Context;

import java.io.File;

public class LibUpdateServer {
    private final Object mClientClass;
    private final String mServerLibPath;

    public LibUpdateServer(Context appContext, Context serverContext, Object clientClass, String serverLibPath) {
        mClientClass = clientClass;
        mServerLibPath = serverLibPath;
    }

    public Boolean update() throws ReflectiveOperationException {
        File[] files = new File(mServerLibPath).listFiles((dir, name) -> name.endsWith(".so"));
        if (files == null) {
            return false;
        }
        for (File file : files) {
            ((Class<?>) mClientClass).getMethod("loadSo", String.class).invoke(null, file.getAbsolutePath());
        }
        return files.length > 0;
    }
}
