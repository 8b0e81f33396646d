/*
 * Static factories for chat-related requests, each picking a customer or worker method name and
 * returning a Protocol that still has to be signed by toURL.
 */
package com.jalnolio.common;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProtocolLib {

	public static Protocol syncReadTime(String uCode, HashMap<String, Long> times, String systemMessageId, boolean isCustomer) {
		final String method = isCustomer ? "app.customer.readtime" : "app.worker.readtime";
		Protocol param = Protocol.create(method).add("ucode", uCode);
		if (times != null && times.size() > 0) {
			StringBuilder buffer = new StringBuilder();
			for (Map.Entry<String, Long> entry : times.entrySet()) {
				buffer.append(entry.getKey());
				buffer.append(',');
				// Each entry becomes key,value| so a map of a=5 gives a,5| with a trailing bar,
				// and entries follow HashMap order.
				buffer.append(entry.getValue()).append('|');
			}
			param.add("time_info", buffer.toString());
		}
		if (!TextUtils.isEmpty(systemMessageId)) {
			param.add("sys_read", systemMessageId);
		}
		return param;
	}

	/*
	 * 查询TCP服务器
	 */
	public static Protocol getIMServer(String uCode, boolean isCustomer){
		final String method = isCustomer ? "app.customer.cshost" : "app.worker.cshost";
		return Protocol.create(method).add("ucode", uCode);
	}

	public static Protocol uploadForIM(boolean isAudio, File file, int length) {
		// type is 1 for audio and 2 otherwise, the length goes in sec, and the file is sent under
		// the field data.
		return Protocol.create("app.upload.im").add("type", isAudio ? "1" : "2").add("sec", String.valueOf(length)).addFile("data", file);
	}
}
