/*
 * A single shared JNI bridge to the native library "xcldtcpclt", which is loaded in the static
 * block when the class is first initialized. getInstance creates the one instance on first use and
 * calls InitLibLocal on it. The native methods cover local transfer status, connecting and
 * transferring files, remote file operations, commands, wake-up and shutdown, sharing, and router
 * access. Most of them are package-private, so only classes in this package can call them.
 * connectInfo sends a request to the local or the remote query depending on its type, and the HTTP
 * helpers hand off to the XCloudHttpServer singleton.
 */
package com.priviren.xcloud.correspondence;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * 底层定义所有的访问接口
 */
public class DTConnection {

    static final String TAG = "DTConnection";

    /**
     * Stays null until the first getInstance call. After that it holds the one bridge object for
     * the life of the process.
     */
    private static DTConnection instance = null;

    private DTConnection() {
    }

    /**
     * Synchronized so that threads racing on the first call build only one instance and
     * InitLibLocal runs only once. The boolean that InitLibLocal returns is not checked, so an
     * instance is returned and kept even if native setup reports failure.
     */
    public static synchronized DTConnection getInstance() {
        if (instance == null) {
            instance = new DTConnection();
            // 非调试时为正式版本
            instance.InitLibLocal(!PublicConstant.DEBUGABLE);
        }
        return instance;
    }

    static {
        try {
            // Runs once during class initialization, before any instance exists, so the native
            // methods are bound by the time getInstance calls InitLibLocal.
            System.loadLibrary("xcldtcpclt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 底层崩溃时回调，退出程序
     */
    static void onNativeCrashed(int signo) {
        // Logs with a literal tag string instead of the TAG field.
        XLog.d("DTConnection", "native crashed by signal " + signo);
        // Only debug builds show the signal in a toast. The thread then sleeps for 3000 ms so the
        // toast can appear before the process exits. Release builds exit at once.
        if (PublicConstant.DEBUGABLE) {
            XToast.showToast("底层崩溃，信号" + signo, 1);
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reaches the application context through the Global singleton, because this static
        // callback has no context of its own.
        SystemUtil.exitSystem(Global.getInstance().getApplicationContext(), true);
    }

    /**
     * 初始化底层
     */
    native boolean InitLibLocal(boolean releaseVersion);


    // 本地业务
    /**
     * 释放底层
     */
    native void ReleaseLocal();
    /**
     * 得到传输状态
     */
    native String GetTransmitStatusLocal(int taskType ,String taskName, int requestId);
    /**
     * 停止传输
     */
    native boolean StopFileTransmissionLocal(String filePathOrDirName, int taskType);

    //连接信息
    /**
     * 得到连接的详细信息
     */
    public native int ConnectInfoLocal(int type);

    /**
     * 得到远端连接信息
     */
    native int ConnectInfoRemote(int type);


    /**
     * DES加密
     */
    native String DesEncrptLocal(String content);


    /**
     * 查询设备ID
     */
    native String QueryDeviceIdRemoteForBDTest(String IP, String subnet, String port, String xcid);

    /**
     * 断开连接
     */
    native void DisConnectRemote(String deviceKey);

    native int InformAcountRemote(String code, String deviceKey, String result, int authType);


    /**
     * 连接服务器
     */
    native String ConnectServerRemote(String deviceKey, String userName, String passWord,
                                      String mac, int seqLen, int timeOut, int wifiFlag);

    /**
     * 上传文件
     */
    native String AskUploadRemote(boolean isFile, String localPathName, String remotePathName, long fileSize);

    /**
     * 下载文件
     */
    native String AskDownloadRemote(boolean isFile, String remotePathName, long fileSize, String localPathName, long offset);

    /**
     * isfileEnd is an int flag here, while the ask methods take boolean flags, so callers pass a
     * number.
     */
    native int UploadRemote(String path, byte[] databuf, int dataLen, int isfileEnd);

    /**
     * Returns an untyped Object array, which callers must unpack by position.
     */
    native Object[] DownloadRemote(String remotePathName, int size);

    /**
     * 心跳测试
     */
    native int HeartBeatRemote(String deviceKey);

    /**
     * The port is a short here, while GetP2pSocketRemote takes an int, so callers narrow the value
     * before this call.
     */
    native int GetTransitSocketRemote(String userName, short port);

    /**
     * 获得P2P直连端口
     */
    native int GetP2pSocketRemote(String userName, int port);

    native int SelectWanDeviceRemote(String peerId, int port);

    native int QueryAcountRemote(String code, String deviceKey, int userType);

    /**
     * Takes the subnet and the port as strings, unlike the numeric ports in the socket methods.
     */
    native String QueryDeviceIdRemote(String deviceKey, String subnet, String port);

    native int VertifyRouterAccountRemote(String deviceKey, String subnet, String port);

    native String QueryRouterLoginedAcountRemote(String deviceKey);

    native String QueryRouterConnRemote(String deviceKey);

    native String QueryXCUidRemote(String deviceKey, int port);

    native int LanConnectAffrim(int deviceId, String deviceKey);

    /**
     * The port is a short, and the broadcast flag picks a broadcast or directed search.
     */
    native String HuntLanDevsRemote(boolean isBroadcast, String userName, String passWord, String deviceKey,
                                    String ip, String mac, short port, String subnet, String extra);

    native String SelectDestLanDevRemote(String deviceKey, int port, String userName, String passWord);

    // 文件操作
    native String CreateAsynFileOperateRemote(String param);

    /**
     * The asynchronous file operations exchange a single string parameter and a string result in
     * each direction.
     */
    native String GetAsynFileOperateStatusRemote(String param);

    native String CancelAsynFileOperateRemote(String param);

    native int CopyDirOrFileRemote(String srcPath, String destPath);

    native int MoveDirOrFileRemote(String srcPath, String destPath);

    native int RenameDirOrFileRemote(String oldPath, String newPath);

    native int DelDirOrFileRemote(String path);

    native int CreateFolderRemote(String path);

    native String FindFileRemote(String param);

    native String GetDirRemote(String path);

    native String GetConfigDirRemote();

    native String GetCustomDirListRemote();

    native String GetDevDiskSpaceRemote();

    native String GetFileDimension(String path);

    native String GetFileMd5Remote(String path);

    native String GetFileStatus(String path);

    native String GetMediaDirRemote(short mediaType);

    native String GetMediaFileRemote(short mediaType, String path);

    /**
     * Returns an Object array for the requested width and height, like the download methods.
     */
    native Object[] GetThumbnailRemote(String path, int width, int height);

    /**
     * 得到目录及文件列表
     */
    public native String GetDefaultFileListsRemote(int directony_type, int index, int size, int key, int order);

    /**
     * Counterpart to GetDefaultFileListsRemote that returns a count as a string for the same
     * directory type, useful for sizing the index and size paging arguments.
     */
    public native String GetDefaultFileListsCountRemote(int dirrctory_type);

    native String GetPayInfoRemote(String deviceKey);

    // 命令执行
    native String ExcuteCommonCmdRemote(String cmd);

    native String ExcuteUbusCmdRemote(String cmd);

    // 唤醒与关机
    native String GetWakeupAvailbleDevsRemote(String deviceKey);

    /**
     * Takes the device array together with an explicit count, which the caller must keep in step
     * with the array's length.
     */
    native String IsSurpportWakeUpDevsRemote(Object[] devs, int count);

    native int WakeUpDestPCRemote(boolean isLan, String mac, String ip, String subnet, short port, String deviceKey);

    native int ShutdownPCRemote(short type);

    // 共享
    native String ShareAppendDirRemote(short type, int index, String path, String name, String extra);

    /**
     * Same arguments as AskDownloadRemote plus a share uuid and a short type.
     */
    native String ShareAskDownloadRemote(String uuid, boolean isFile, String remotePathName, long fileSize,
                                         String localPathName, long offset, short type);

    native int ShareDeleteDirRemote(short type, String uuid, String path);

    native Object[] ShareDownLoadRemote(String uuid, String path, int size);

    native String ShareGetDevsRemote(String deviceKey, short type);

    native String ShareGetDirListRemote(short type, String uuid);

    native String ShareGetFileListRemote(String uuid, String path, short type);

    native String ShareGetFileMd5(String uuid, short type, String path);

    /**
     * Note the order: uuid and taskName come before taskType, unlike GetTransmitStatusLocal.
     */
    native String ShareGetTransmitStatusLocal(String uuid, String taskName, int taskType, int requestId);

    native String ShareGetUuidDirListRemote(String uuid, String path, short type);

    native boolean ShareStopFileTransmissionLocal(String uuid, String filePathOrDirName, int taskType);

    // 路由器
    native String XRExcuteCmdRemote(String module, String cmd, String param);

    /**
     * Returns a string. Call it before the other XR methods, which take no address or credentials
     * of their own.
     */
    native String XRInitializeLocal(int type, String ip, int port, String userName, String passWord,
                                    String deviceKey, String extra);

    native String XRVerityAccountRemote();

    /**
     * 得到连接信息<br>
     * Types 1 to 4 describe the link itself and are answered locally: 1 link usable (1 yes),
     * 2 link kind (0 LAN, 1 internet), 3 device type value, 4 device version. Higher types ask the
     * device: 7 camera status, 8 disk status.
     */
    public int connectInfo(int type) {
        // Anything up to 4, including zero and negative values, is answered locally, for example
        // connectInfo(2) returns 0 for LAN or 1 for internet. connectInfo(5) and above, such as 7
        // for camera status, go to the remote query.
        if (type <= 4) {
            return ConnectInfoLocal(type);
        }
        return ConnectInfoRemote(type);
    }

    /**
     * 启动本地HTTP服务，返回服务是否已在运行
     */
    public boolean startHttpSer() {
        // Returns whatever the server's start reports and adds no state of its own.
        return XCloudHttpServer.getInstance().start();
    }

    /**
     * 停止本地HTTP服务
     */
    public void stopHttpSer() {
        // Stops the same singleton server that startHttpSer started.
        XCloudHttpServer.getInstance().stop();
    }

}
