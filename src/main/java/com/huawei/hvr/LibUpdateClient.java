/*
 * Loads update code shipped in a separate server package and runs it, choosing between two ways of
 * doing so. runUpdate first opens a package context for the server and checks that caller and
 * server have compatible UIDs and ABIs. It then loads a server class straight from the server APK
 * with a DexClassLoader and invokes its update method by reflection. If any step fails, it finds
 * the server APK path, extracts one dex entry into a private directory, and loads and invokes a
 * different class from that file. Static helpers report a native library directory, load shared
 * objects and pass objects and events to native code.
 */
package com.huawei.hvr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibUpdateClient {
    private static final String DEX_CLASS_NAME = "com.huawei.hvr.LibUpdate";
    private static final String DEX_METHOD_NAME = "updateAndLoad";
    private static final String DEX_NAME = "classes.dex";
    private static final String FULL_APP_FLAG_CLASS = "com.huawei.vrframework.VrFramework";
    private static final String LIB_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";
    private static final String LOG_TAG = "LibUpdateCall";
    private static final String REMOTE_CLASS_NAME = "com.huawei.hvr.LibUpdateServer";
    private static final String REMOTE_METHOD_NAME = "update";
    private static final String REMOTE_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";
    private static final String VERSION_CHECK_ACTION = "com.huawei.android.vr.VERSIONCHECK";
    /**
     * Set only in the fallback path by getAppPath and read by unzipApk, so unzipApk relies on
     * runUpdate having set it first.
     */
    private String mApkPath;
    private Context mContext;
    private Context mRemoteContext;
    private String mRemoteLibPath;
    private String mRemotePkgPath;
    /**
     * Private app directory, created by getDir if absent, that receives the extracted dex in the
     * fallback path.
     */
    private String mLibDirPath;

    public LibUpdateClient(Context context) {
        this.mContext = context;
        mLibDirPath = this.mContext.getDir("SdkLibs", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public boolean runUpdate() {
        // A true result from the newer path ends here; false from any of its steps falls through
        // to the older path.
        if (runUpdate2()) {
            Log.i(LOG_TAG, "Run update 2.0 succeed");
            return true;
        }
        Log.i(LOG_TAG, "Run update fall back 1.0");
        this.mApkPath = getAppPath(LIB_PACKAGE_NAME);
        if (this.mApkPath == null) {
            Log.e(LOG_TAG, "can't find apk");
            return false;
        }
        Log.i(LOG_TAG, "get server apkpath ok");
        // Extraction failures are only logged, so the existence check below decides; a dex left in
        // the directory by an earlier run also passes it.
        unzipApk(DEX_NAME, this.mLibDirPath);
        String filename = this.mLibDirPath + "/" + DEX_NAME;
        if (new File(filename).exists()) {
            if (!call(filename)) {
                Log.e(LOG_TAG, "load dex fail");
                return false;
            }
            return true;
        }
        Log.e(LOG_TAG, "can't get dex");
        return false;
    }

    private boolean runUpdate2() {
        if (initRemoteEnv()) {
            return loadRemoteClass();
        }
        Log.e(LOG_TAG, "Init remote env failed");
        return false;
    }

    /**
     * Returns false without a remote context. A caller not running as the system UID accepts any
     * server, while a system-UID caller accepts the server only if it also runs as the system UID.
     * Example: caller uid 1000 with server uid 10050 gives false.
     */
    private boolean safeCheck() {
        if (this.mRemoteContext == null) {
            Log.e(LOG_TAG, "Remote context is null");
            return false;
        } else if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            return true;
        } else {
            Log.i(LOG_TAG, "Run on system app");
            if (this.mRemoteContext.getApplicationInfo().uid == android.os.Process.SYSTEM_UID) {
                return true;
            }
            return false;
        }
    }

    private boolean initRemoteEnv() {
        if (this.mContext == null) {
            Log.e(LOG_TAG, "Context is null");
            return false;
        }
        try {
            // CONTEXT_INCLUDE_CODE makes the server's classes loadable through the returned
            // context; CONTEXT_IGNORE_SECURITY lifts the security restriction on including another
            // package's code.
            this.mRemoteContext = this.mContext.createPackageContext(REMOTE_PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
            if (safeCheck()) {
                this.mRemotePkgPath = this.mRemoteContext.getPackageResourcePath();
                this.mRemoteLibPath = this.mRemoteContext.getApplicationInfo().nativeLibraryDir;
                // Trailing slashes are stripped because checkSysLibPath matches on suffix; a path
                // ending in "arm64/" would otherwise match neither "arm64" nor "arm" and be
                // rejected.
                while (this.mRemoteLibPath.endsWith("/")) {
                    this.mRemoteLibPath = this.mRemoteLibPath.substring(0, this.mRemoteLibPath.length() - 1);
                }
                return checkSysLibPath(this.mRemoteLibPath);
            }
            Log.e(LOG_TAG, "Safe check failed");
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Remote server package not found");
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean loadRemoteClass() {
        Log.i(LOG_TAG, "loadRemoteClass in");
        // The server APK is the dex source and its native library directory the library search
        // path. The server's own class loader is the parent, so classes it already loads resolve
        // there first, and optimized output goes to this app's cache directory.
        DexClassLoader dexClassLoader = new DexClassLoader(this.mRemotePkgPath, this.mContext.getCacheDir().getAbsolutePath(), this.mRemoteLibPath, this.mRemoteContext.getClassLoader());
        try {
            Class<?> remoteClass = dexClassLoader.loadClass(REMOTE_CLASS_NAME);
            // The server class must have a public (Context, Context, Object, String) constructor.
            // It receives this app's context, the server context, this client's Class object and
            // the trimmed library path.
            Object remoteInstance = remoteClass.getConstructor(Context.class, Context.class, Object.class, String.class).newInstance(this.mContext, this.mRemoteContext, getClass(), this.mRemoteLibPath);
            Method remoteMethod = remoteClass.getDeclaredMethod(REMOTE_METHOD_NAME);
            remoteMethod.setAccessible(true);
            // update must return a Boolean; false counts as failure and triggers the fallback in
            // runUpdate.
            if (!(Boolean) remoteMethod.invoke(remoteInstance)) {
                Log.w(LOG_TAG, "Call remote update failed");
                return false;
            }
            Log.i(LOG_TAG, "loadRemoteClass succeed");
            return true;
        }
        catch (ClassNotFoundException e) {
            Log.w(LOG_TAG, "Remote class " + REMOTE_CLASS_NAME + "not found, it maybe server 2.0");
            return false;
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "Remote method " + REMOTE_METHOD_NAME + "not found, check if the server is correct");
            return false;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the runtime through reflection whether the process is 64-bit; any lookup or invocation
     * failure, or a non-Boolean result, is treated as 32-bit.
     */
    private static boolean is64Bit() {
        try {
            Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
            if (vmRuntimeClass == null) {
                return false;
            }
            Method getRuntimeMethod = vmRuntimeClass.getDeclaredMethod("getRuntime");
            if (getRuntimeMethod == null) {
                return false;
            }
            Object vmRuntime = getRuntimeMethod.invoke(null);
            if (vmRuntime == null) {
                return false;
            }
            Method m = vmRuntimeClass.getDeclaredMethod("is64Bit");
            if (m == null) {
                return false;
            }
            Object res = m.invoke(vmRuntime);
            if (res instanceof Boolean) {
                return (Boolean) res;
            }
            return false;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts a library path only when its suffix matches the process ABI: "arm64" for a 64-bit
     * process, "arm" for a 32-bit one. Example: a 64-bit process with a path ending "lib/arm"
     * returns false. A null path returns false before the ABI is queried.
     */
    private static boolean checkSysLibPath(String libPath) {
        if (libPath == null) {
            Log.i(LOG_TAG, "LibPath is null");
            return false;
        } else if (is64Bit()) {
            if (libPath.endsWith("arm64")) {
                Log.i(LOG_TAG, "App is 64 bit");
                return true;
            } else if (libPath.endsWith("arm")) {
                Log.w(LOG_TAG, "App is 64 bit, but server is 32 bit");
                return false;
            } else {
                Log.w(LOG_TAG, "App is 64 bit, but server is unknown");
                return false;
            }
        } else if (libPath.endsWith("arm64")) {
            Log.w(LOG_TAG, "App is 32 bit, but server is 64 bit");
            return false;
        } else if (libPath.endsWith("arm")) {
            Log.w(LOG_TAG, "App is 32 bit");
            return true;
        } else {
            Log.w(LOG_TAG, "App is 32 bit, but server is unknown");
            return false;
        }
    }

    /**
     * Returns the server's native library directory if it fits the process ABI. Otherwise it
     * returns the app's own native library directory when the class named in FULL_APP_FLAG_CLASS
     * is on its class path, or else the private SdkLibs directory. A missing server package is
     * only logged and leads to the later choices.
     */
    public static String getVrSdkLibPath(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "App context is null");
            return null;
        }
        Context remoteContext = null;
        try {
            remoteContext = context.createPackageContext(REMOTE_PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (remoteContext != null) {
            String result = remoteContext.getApplicationInfo().nativeLibraryDir;
            if (checkSysLibPath(result)) {
                return result;
            }
        }
        try {
            context.getClassLoader().loadClass(FULL_APP_FLAG_CLASS);
            Log.i(LOG_TAG, "Full app");
            return context.getApplicationInfo().nativeLibraryDir;
        } catch (ClassNotFoundException e) {
            Log.i(LOG_TAG, "Not full app");
            return context.getDir("SdkLibs", Context.MODE_PRIVATE).getAbsolutePath();
        }
    }

    private boolean call(String path) {
        // Unlike loadRemoteClass, this loader has no native library path and uses this app's class
        // loader as parent.
        DexClassLoader dexClassLoader = new DexClassLoader(path, this.mContext.getCacheDir().getAbsolutePath(), null, this.mContext.getClassLoader());
        try {
            // The class needs a public constructor taking a Context; any failure here or in the
            // method call is caught below and reported as false, and the method's return value is
            // ignored.
            Object module = dexClassLoader.loadClass(DEX_CLASS_NAME).getConstructor(Context.class).newInstance(this.mContext);
            Method method = dexClassLoader.loadClass(DEX_CLASS_NAME).getDeclaredMethod(DEX_METHOD_NAME);
            method.setAccessible(true);
            method.invoke(module);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void serverVersionCheck(PackageInfo packageInfo){
        int versionCode = packageInfo.versionCode;
        Log.i(LOG_TAG, "get versionCode :" +versionCode);

        // Version codes up to 310 inclusive start this app's own activity for
        // VERSION_CHECK_ACTION, and a missing activity is only logged. Example: 310 starts it, 311
        // does not.
        if(versionCode <= 310){
            Log.i(LOG_TAG, "sdk server is 2.0");
            try {
                Intent intent = new Intent();
                intent.setPackage(this.mContext.getPackageName());
                intent.setAction(VERSION_CHECK_ACTION);
                this.mContext.startActivity(intent);
            }catch (ActivityNotFoundException e){
                Log.e(LOG_TAG, "start activity failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the server APK's sourceDir from the package manager; if the package is not found it
     * probes fixed install paths through getAppPathBack.
     */
    private String getAppPath(String pkg) {
        PackageInfo pi;
        try {
            pi = this.mContext.getPackageManager().getPackageInfo(pkg, 0);
            serverVersionCheck(pi);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
            Log.e(LOG_TAG, "get versionCode failed:" + e.getMessage());
        }
        String apkPath;
        if (pi != null) {
            apkPath = pi.applicationInfo.sourceDir;
        } else {
            apkPath = null;
        }
        if (apkPath == null) {
            Log.w(LOG_TAG, "can not find server app ,try another way");
            return getAppPathBack(pkg);
        }
        return apkPath;
    }

    private String getAppPathBack(String pkg) {
        // Tries suffixes -0 through -4 in order and returns the first existing base.apk, or null
        // if none of the five exists.
        for (int i = 0; i < 5; i++) {
            String apkPath = "/data/app/" + pkg + "-" + i + "/base.apk";
            if (new File(apkPath).exists()) {
                return apkPath;
            }
        }
        return null;
    }

    /**
     * Throws on any name containing the given substring; callers pass "../" to reject
     * parent-directory steps in names.
     */
    private static void validateFileName(String fileName, String forbiddenPart){
        if (fileName.contains(forbiddenPart)) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }

    /**
     * Resolves the name against targetDir and returns the canonical path if it stays under the
     * canonical targetDir, else throws. Example: "a/classes.dex" with "." becomes the working
     * directory's canonical path plus "/a/classes.dex".
     */
    private static String sanitizeFileName(String fileName, String targetDir) throws IOException {
        File file = new File(targetDir, fileName);
        String canonicalPath = file.getCanonicalPath();
        File targetDirFile = new File(targetDir);
        if (canonicalPath.startsWith(targetDirFile.getCanonicalPath())) {
            return canonicalPath;
        }
        throw new IllegalStateException("File is outside extraction target directory.");
    }

    /**
     * Scans every entry of the APK at mApkPath and copies each one whose checked path ends with
     * entryName to libPath/entryName; when several match, the last one read overwrites the earlier
     * copies.
     */
    private void unzipApk(String entryName, String libPath){
        try (FileInputStream fInput = new FileInputStream(this.mApkPath);
             ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(fInput))) {
            ZipEntry ze;
            while ((ze = zipInput.getNextEntry()) != null) {
                // a failing entry is skipped, the remaining entries are still read
                try {
                    String zeName = ze.getName();
                    validateFileName(zeName, "../");
                    String name = sanitizeFileName(zeName, ".");
                    if (!name.endsWith(entryName)) {
                        continue;
                    } else {
                        byte[] buffer = new byte[4096];
                        String fileName = libPath + "/" + entryName;
                        validateFileName(fileName, "../");
                        sanitizeFileName(fileName, ".");

                        try (FileOutputStream fos = new FileOutputStream(new File(fileName));
                             BufferedOutputStream out = new BufferedOutputStream(fos, buffer.length)) {
                            int count;
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // only this entry's bytes are copied, 4096 at a time.
                            while ((count = zipInput.read(buffer, 0, buffer.length)) != -1) {
                                out.write(buffer, 0, count);
                            }
                            out.flush();
                        }
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an absolute path, as System.load does; load failures are logged and not rethrown, and
     * the method returns normally either way.
     */
    public static void loadSo(String name) {
        try {
            System.load(name);
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "loadSo failed, " + e.getMessage());
        }
    }

    /**
     * Forwards to native setClass; an Exception thrown by it is logged instead of propagated.
     */
    public static void loadClass(int type, Object object) {
        try {
            setClass(type, object);
        } catch (Exception e) {
            Log.e(LOG_TAG, "loadClass failed, " + e.getMessage());
        }
    }

    public static void NotifyEvent(int type, long lp, long lp2) {
        setEvent(type, lp, lp2);
    }

    /**
     * These natives must be bound by a library loaded beforehand, for example through loadSo;
     * otherwise calls throw UnsatisfiedLinkError.
     */
    private static native void setClass(int type, Object object);

    private static native void setEvent(int type, long lp, long lp2);
}
