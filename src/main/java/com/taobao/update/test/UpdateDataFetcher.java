/*
 * Downloads an update response over HTTP and wraps it in an UpdateResult. The result holds the raw
 * JSON and, when present, the data.bundleUpdate object converted to BundleUpdateData.
 * getUpdateData relies on getResponse, and an empty or null response makes it return null.
 */
package com.taobao.update.test;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.utils.AppInfo;
import com.tmall.update.test.UpdateResult;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDataFetcher {

	


		/**
		* get请求得到返回的结果
		*
		* @param urlStr 向Url发送请求
		* @return返回Url请求得到的数据 如果返回的code不为200则返回空串，出错时返回null
		*/
		private String getResponse(String urlStr) {
		HttpURLConnection urlConnect = null;
		try {
		URL url = new URL(urlStr);
		urlConnect = (HttpURLConnection) url.openConnection();
		// A connect that takes more than 5000 ms throws, is caught below, and makes the method
		// return null.
		urlConnect.setConnectTimeout(5000);
		urlConnect.connect();
		int responseCode = urlConnect.getResponseCode();
		if (HttpURLConnection.HTTP_OK == responseCode) {
		            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		            byte[] buffer = new byte[1024];
		            int len = 0;
		            while (-1 != (len = urlConnect.getInputStream().read(buffer))) {
		                outputStream.write(buffer, 0, len);
		            }
		           // All bytes are collected before decoding, so a UTF-8 character split across
		           // two 1024-byte reads still decodes correctly.
		           return new String(outputStream.toByteArray(), "UTF-8");
		        } else {
		return "";
		}
		} catch (Throwable e) {
		            e.printStackTrace();
		} finally {
		            if (null != urlConnect) {
		                urlConnect.disconnect();
		            }
		}
		return null;
		}
		
		
		public UpdateResult getUpdateData(String url){
			String result = getResponse(url);
			UpdateResult info = null;
			// Both the null from an error and the empty string from a non-200 code skip this
			// block, so info stays null and doUpdate reports the request as failed.
			if(!TextUtils.isEmpty(result)){
				info = new UpdateResult();
				info.newUpdateJson = result;
				
				// Parse errors are swallowed, so malformed JSON still returns info with the raw
				// text and a null bundleUpdateData. Callers use that null to fall back to the raw
				// JSON.
				try {
					JSONObject jsonObj = JSON.parseObject(result);
					if(jsonObj.getJSONObject("data") != null && jsonObj.getJSONObject("data").getJSONObject("bundleUpdate") !=null){
					info.bundleUpdateData = AppInfo.toJavaObject(jsonObj.getJSONObject("data").getJSONObject("bundleUpdate"), BundleUpdateData.class);
					
					}
				} catch (Throwable e) {
				}
			}
			return info;
		}

	}
