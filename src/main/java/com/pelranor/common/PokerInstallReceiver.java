/*
 * Deletes a downloaded package file once the system reports a package added or replaced. At most
 * one receiver is registered at a time: ListenInstall drops the previous one, and the receiver
 * unregisters itself after its first broadcast.
 */
package com.pelranor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

// 监听安装包安装完成: 装好后删除安装包并停止监听
public class PokerInstallReceiver extends BroadcastReceiver {

	private static PokerInstallReceiver m_receiver = null;
	private static Context m_context = null;

	private final String m_strApkPath;

	private PokerInstallReceiver(String strApkPath) {
		m_strApkPath = strApkPath;
	}

	public static void ListenInstall(Context context, String strApkPath) {
		ClearListenInstall();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		// The application context outlives the activity, and the same context is kept so that
		// ClearListenInstall unregisters from the one it registered with.
		m_context = context.getApplicationContext();
		m_receiver = new PokerInstallReceiver(strApkPath);
		m_context.registerReceiver(m_receiver, filter);
	}

	public static void ClearListenInstall() {
		if (m_receiver != null) {
			m_context.unregisterReceiver(m_receiver);
			m_receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("PokerInstallReceiver installed:" + intent.getDataString());
		new File(m_strApkPath).delete();
		ClearListenInstall();
	}
}
