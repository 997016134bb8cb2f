package com.priviren.xcloud.share;

import android.os.Bundle;

/**
 * 消息到达接口
 */
public  interface OnShareEventsListener{
	//完成事件
public abstract	void onComplete(Bundle values);
//错误事件
public abstract	void onError(String e);
}
