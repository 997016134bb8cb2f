/*
 * Base for router services that talk to the router over ubus, the JSON-RPC endpoint at /ubus. It
 * finds the router address from a system property or from the Wi-Fi DHCP server, wraps a call as a
 * JSON-RPC "call" request, and POSTs it. The reply is then checked in two stages: first the
 * BasicResponseHeader through parseBaseResponse, then the ubus status code in result[0]. All
 * subclasses share the static routerSessionId, and an authentication failure reported by the
 * router switches off the verify service's authentication so that it runs again.
 */
package com.priviren.xcloud.services.impl;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalled;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RouterBaseService implements BaseService {
    /**
     * 设置项：路由器地址（host[:port]），设置后代替当前Wi-Fi的DHCP服务器地址
     */
    public static final String PROPERTY_ROUTER_ADDRESS = "xcloud.router.address";

    /**
     * ubus匿名会话
     */
    protected static final String UBUS_ANONYMOUS_SESSION = "00000000000000000000000000000000";

    /**
     * 路由器管理员鉴权后取得的ubus会话，所有路由器管理请求共用
     */
    protected static volatile String routerSessionId = UBUS_ANONYMOUS_SESSION;

    /**
     * Global is the app-wide singleton; subclasses use it for the application context and the
     * connected device.
     */
    protected Global global = Global.getInstance();

    /**
     * 路由器地址：设置项PROPERTY_ROUTER_ADDRESS优先，否则为传入的地址
     */
    protected String getRouterAddress(String ip) {
        // A property such as "host:port" takes precedence over the passed address, so tests can
        // point every request at a chosen router.
        String address = System.getProperty(PROPERTY_ROUTER_ADDRESS);
        if (TextUtils.isEmpty(address)) {
            address = ip;
        }
        return address;
    }

    /**
     * 路由器ubus地址，路由器为当前Wi-Fi的DHCP服务器
     */
    protected String getRouterUbusUrl(Context context) {
        String ip = null;
        // A null context, or no DHCP info, leaves ip null. The URL is then built only if the
        // address property is set; otherwise the method returns null.
        if (context != null) {
            DHCPInfo dhcpInfo = SystemUtil.getDHCPInfo(context);
            if (dhcpInfo != null) {
                ip = dhcpInfo.getServerAddress();
            }
        }
        String address = getRouterAddress(ip);
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        return "http://" + address + "/ubus";
    }

    /**
     * 组装ubus请求：{"jsonrpc":"2.0","id":1,"method":"call","params":[会话, 对象, 方法, 参数]}
     */
    protected String buildUbusRequest(String sessionId, String object, String method, JSONObject args) {
        JSONObject requestJsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(sessionId);
            jsonArray.put(object);
            jsonArray.put(method);
            // A null args value is replaced by an empty object, so the fourth params element is
            // always an object.
            jsonArray.put(args == null ? new JSONObject() : args);

            requestJsonObject.put("jsonrpc", "2.0");
            // Each request uses the fixed id 1, so replies are matched by call order and not by
            // id.
            requestJsonObject.put("id", 1);
            requestJsonObject.put("method", "call");
            requestJsonObject.put("params", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJsonObject.toString();
    }

    /**
     * 以HTTP POST发送ubus请求
     *
     * @return 响应内容，连接失败时为null
     */
    protected String postUbusRequest(String url, String requestJson) {
        HttpURLConnection urlConn = null;
        InputStream inStream = null;
        try {
            urlConn = (HttpURLConnection) new URL(url).openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setConnectTimeout(5000);
            // The read timeout is 10 seconds, longer than the 5 second connect timeout, which
            // gives router-side commands extra time to finish.
            urlConn.setReadTimeout(10000);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            OutputStream outStream = urlConn.getOutputStream();
            outStream.write(requestJson.getBytes("UTF-8"));
            outStream.close();

            // A non-200 status returns null, the same as an IOException, so callers see every
            // failure as "no content".
            if (urlConn.getResponseCode() == 200) {
                inStream = urlConn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inStream.read(buffer)) != -1) {
                    bytes.write(buffer, 0, len);
                }
                return new String(bytes.toByteArray(), "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConn != null) {
                // The connection is dropped in every case, after the input stream is closed.
                urlConn.disconnect();
            }
        }
        return null;
    }

    /**
     * 向路由器执行一条管理命令
     *
     * @param response 填入是否成功及响应类型
     * @return 成功时为result[1]，否则为null
     */
    protected JSONObject excuteRouterCmd(Context context, String sessionId, String object, String method, JSONObject args,
            RouterBaseResponse response) {
        response.setSuccess(false);

        // A null URL means no router address could be found; resultJson then stays null and the
        // method reports FAILED_CANT_CONNECT.
        String url = getRouterUbusUrl(context);
        String resultJson = null;
        if (url != null) {
            resultJson = postUbusRequest(url, buildUbusRequest(sessionId, object, method, args));
        }
        if (TextUtils.isEmpty(resultJson)) {
            response.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
            return null;
        }

        // parseBaseResponse needs a BasicResponseHeader with Success true. A reply without that
        // header counts as a failure, and with no response type set the command reports FAILED.
        RouterBaseResponse baseResponse = parseBaseResponse(resultJson);
        if (!baseResponse.isSuccess()) {
            response.setResponseType(baseResponse.getResponseType() != null ? baseResponse.getResponseType()
                    : RouterResponseType.FAILED);
            return null;
        }

        try {
            JSONArray result = new JSONObject(resultJson).getJSONArray("result");
            // result[0] is the ubus status, and anything other than 0 is a failure. For example,
            // {"result":[0,{"a":1}]} returns {"a":1}, while {"result":[0]} returns an empty
            // object.
            if (result.getInt(0) != 0) {
                response.setResponseType(RouterResponseType.FAILED);
                return null;
            }
            JSONObject data = result.length() > 1 ? result.getJSONObject(1) : new JSONObject();
            response.setSuccess(true);
            response.setResponseType(RouterResponseType.SUCCESS);
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            response.setResponseType(RouterResponseType.FAILED);
        }
        return null;
    }

    protected RouterPluginManagerInstalled parseBaseResponseJson(String baseResponseJson) {
        // The returned object is always the new instance created here. A missing key throws
        // JSONException, which is logged, and the empty object is still returned.
        RouterPluginManagerInstalled routerPluginManagerInstalled = new RouterPluginManagerInstalled();

        try {
            JSONObject jsonObject = new JSONObject(baseResponseJson);

            String api_version = jsonObject.getString("api_version");
            String errorcode = jsonObject.getString("errorcode");
            String from = jsonObject.getString("from");
            String todo = jsonObject.getString("to");
            String total_num = jsonObject.getString("total_num");
            String apps = jsonObject.getString("apps");

            jsonObject.getJSONArray(apps);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return routerPluginManagerInstalled;
    }

    protected RouterBaseResponse parseBaseResponse(String baseResponseJson) {
        RouterBaseResponse baseResponse = new RouterBaseResponse();

        baseResponse.setSuccess(false);

        try {
            JSONObject jsonObject = new JSONObject(baseResponseJson);

            if (jsonObject.has("BasicResponseHeader")) {
                JSONObject basicResponseHeaderJsonObject = (JSONObject) jsonObject.get("BasicResponseHeader");
                // The casts expect a JSON boolean for Success and an integer for ErrorCode. Any
                // other type throws ClassCastException, which the JSONException catch does not
                // handle.
                boolean success = (Boolean) basicResponseHeaderJsonObject.get("Success");

                //解析通用响应头
                if (success == true) {
                    baseResponse.setSuccess(true);
                    baseResponse.setResponseType(RouterResponseType.SUCCESS);
                } else {
                    int errorCode = (Integer) basicResponseHeaderJsonObject.get("ErrorCode");
                    // The router's error code is mapped straight to a RouterResponseType, which
                    // excuteRouterCmd then passes on to its caller.
                    baseResponse.setResponseType(RouterResponseType.getTypeByValue(errorCode));

                    // 路由器身份鉴权失败
                    if (RouterResponseType.FAILED_AUTHENTICATION.getValue() == errorCode) {
                        /** 设置鉴权失败，以便重新鉴权 */
                        RouterVerifyServiceImpl.getInstance().disableAuthenticate();
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; the response stays unsuccessful with no response type
            // set.
            e.printStackTrace();
        }

        return baseResponse;
    }
}
