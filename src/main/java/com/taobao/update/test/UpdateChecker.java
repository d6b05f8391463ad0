/*
 * Runs an end-to-end bundle update check from a test URL and records each stage in the shared
 * BundleUpdateStep objects. execute fetches the body through fetchContent and readContentFromGet,
 * then marks STEP1. It parses the first bundle under data.dynamic.bundles and registers a listener
 * that copies every step callback onto its step. It then runs BundleUpdateExecutor and finally
 * probes the Mtop update query, recording that probe in STEP0. Any exception from parsing onward
 * becomes a failed UpdateResult carrying the exception text.
 */
package com.taobao.update.test;

import android.taobao.atlas.runtime.RuntimeVariables;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.bundle.BundleUpdateExecutor;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.bundle.BundleUpdateManager.UpdateStateListener;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.datasource.mtop.MtopUpdateQuery;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.result.BundleUpdateStep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {
	
	public static UpdateResult execute(String url){
		String result = fetchContent(url);
        UpdateResult resultCode = null;
		// STEP1 reflects only whether any body came back; parsing below still runs, so an empty or
		// null body ends in the catch block as a failed result.
		if(!TextUtils.isEmpty(result)){
		     BundleUpdateStep.STEP1.success(true);
		     BundleUpdateStep.STEP1.setMsg("");
			
		}
		else{
             BundleUpdateStep.STEP1.success(false);
             BundleUpdateStep.STEP1.setMsg(url+"请求失败");
		}
		try {
			JSONObject update = JSON.parseObject(result);
			// Only the first entry of data.dynamic.bundles is used; a missing key yields null and
			// an empty array has no index 0, so both throw into the catch block.
			BundleUpdateData updateData = AppInfo.toJavaObject(update.getJSONObject("data").getJSONObject("dynamic").getJSONArray("bundles").getJSONObject(0), BundleUpdateData.class);
			BundleUpdateExecutor executor = new BundleUpdateExecutor();
			// The listener is registered before execute so the step and finish callbacks fired
			// during the update are written onto the BundleUpdateStep objects, with STEP7 holding
			// the final outcome.
			BundleUpdateManager.registUpdateLister(new UpdateStateListener() {
                @Override
                public void onUpdateFinish(Boolean success) {
                    BundleUpdateStep.STEP7.success(success);
                    BundleUpdateStep.STEP7.setMsg("");
                }
                @Override
                public void onStateUpdated(BundleUpdateStep step,
                        boolean success, String msg) {
                     step.success(success);
                     step.setMsg(msg);
                	
                }
            });
			// Runs with forceUpdate false and source JS; this result is what execute returns
			// unless a later line throws, in which case the catch block replaces it.
			resultCode = executor.execute(updateData,false,UpdateSource.JS);
			
			// The Mtop probe runs only after the executor returns without throwing, and its
			// outcome goes to STEP0 without changing resultCode.
			MtopUpdateQuery mtopUpdateQuery =  new MtopUpdateQuery(RuntimeVariables.androidApplication,"YOUR_TTID","YOUR_APP_NAME",false);
			if(mtopUpdateQuery.queryUpdateInfo() != null){
                BundleUpdateStep.STEP0.success(true);
                BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查成功");
			}else{
	             BundleUpdateStep.STEP0.success(false);
	             BundleUpdateStep.STEP0.setMsg("Mtop更新接口检查失败");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields a freshly built, non-null UpdateResult with success false and
			// the exception text as errorMsg.
			resultCode = new UpdateResult();
			resultCode.success = false;
			resultCode.errorMsg = e.toString();
		}
		return resultCode;
	}
	
	
	/**
	 * Wraps readContentFromGet so network errors are printed and turned into null, which execute
	 * handles the same way as an empty body.
	 */
	private static String fetchContent(String url){
		String result = null;
		try {
		    result = readContentFromGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String readContentFromGet(String url) throws IOException {
        URL getUrl = new URL(url);
        //打开连接，URL.openConnection函数会根据
        //URL的类型，返回不同的URLConnection子类的对象，这里URL是一个http，因此实际返回的是HttpURLConnection
        HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
        //进行连接，但是实际上get request要在下一句的connection.getInputStream()函数中才会真正发到服务器
        connection.connect();
        //取得输入流，并使用Reader读取
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line;
        String lines = null;
        try {
            // Lines are joined with no separator, so line breaks in the response are dropped; for
            // a body of lines "ab" and "cd", lines becomes "nullab" then "nullabcd", and the
            // return gives "abcd".
            while ((line = reader.readLine()) != null){
                lines = lines+line;
            }
        } finally {
            reader.close();
            //断开连接
            connection.disconnect();
        }
       //lines初始为null，拼接后以"null"开头，这里去掉前4个字符；空回复为空串
       return lines == null ? "" : lines.substring(4);
        
	}
	
	
	

}
