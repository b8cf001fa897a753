/*
 * Holds one controller service's package and service names, resolved info, binding and connection
 * state, and exports some of them as a Bundle.
 */
package com.app.cache;

import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

/**
 * 控制器信息
 * 
 */
final class ServiceUnit extends ConfigStore {
	ServiceConnection serviceConnection = null; // 控制器Service的连接实例
	ResolveInfo resolveInfo; // 控制器Service解析信息
	boolean officialService = false; // 是否为官方ControllerService
	String packageName; // 控制器packageName
	String serviceName; // 控制器Service名

	int connState = 0; // 控制器连接状态
	boolean connected = false; // 已连接成功
	int versionCode; // 控制器版本
	ControllerService service; // 控制器Service实例
	Callback link; // 控制器回调实现
	ControllerConfig config = null; // 控制器配置信息
	int role = 0; // 控制器Role

	public ServiceUnit(String serviceName, ResolveInfo info) {
		// With a null ResolveInfo the constructor returns at once, leaving serviceName,
		// packageName and resolveInfo null.
		if (info == null)
			return;
		this.serviceName = serviceName;
		this.packageName = info.serviceInfo.packageName;
		this.resolveInfo = info;
	}
	
	public final Bundle toBundle() {
		// Starts from the bundle that ConfigStore.getBundle returns and adds package, service
		// name, connection state and role, so these keys sit beside whatever the parent put there.
		Bundle rtnBundle = super.getBundle();
		rtnBundle.putString("packagename", packageName);
		rtnBundle.putString("servicename", serviceName);
		rtnBundle.putInt("connstate", connState);
		rtnBundle.putInt("role", role);
		return rtnBundle;
	}	
	

	@Override
	public final String toString() {
		return "ServiceUnit [packageName=" + packageName + ", serviceName="
				+ serviceName + ", isOfficalService=" + officialService
				+ ", connState=" + connState + ", versionCode=" + versionCode
				+ "]";
	}
}
