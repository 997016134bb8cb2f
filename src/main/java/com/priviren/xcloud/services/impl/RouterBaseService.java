package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalled;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.router.RouterResponseType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RouterBaseService implements BaseService {
    protected Global global = Global.getInstance();

    protected RouterPluginManagerInstalled parseBaseResponseJson(String baseResponseJson) {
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
                boolean success = (Boolean) basicResponseHeaderJsonObject.get("Success");

                //解析通用响应头
                if (success == true) {
                    baseResponse.setSuccess(true);
                    baseResponse.setResponseType(RouterResponseType.SUCCESS);
                } else {
                    int errorCode = (Integer) basicResponseHeaderJsonObject.get("ErrorCode");
                    baseResponse.setResponseType(RouterResponseType.getTypeByValue(errorCode));

                    // 路由器身份鉴权失败
                    if (RouterResponseType.FAILED_AUTHENTICATION.getValue() == errorCode) {
                        /** 设置鉴权失败，以便重新鉴权 */
                        RouterVerifyServiceImpl.getInstance().disableAuthenticate();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return baseResponse;
    }
}
