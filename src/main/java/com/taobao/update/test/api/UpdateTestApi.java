/*
 * Starts a bundle update from either an HTTP URL or an explicit version value and hands the chosen
 * bundle to BundleUpdateExecutor. doUpdate picks the data source, fetching over HTTP through
 * UpdateDataFetcher or querying MtopApi, then calls runUpdate. runUpdate applies the gating checks
 * and clears the DataSourceManager cache after certain outcomes. The static UpdateParams and
 * MtopApi are created once when the class loads and are shared by every instance.
 */
package com.taobao.update.test.api;

import android.taobao.atlas.framework.g;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.update.bundle.BundleUpdateData;
import com.taobao.update.bundle.BundleUpdateExecutor;
import com.taobao.update.bundle.BundleUpdateManager;
import com.taobao.update.datasource.DataSourceManager;
import com.taobao.update.datasource.UpdateSource;
import com.taobao.update.framework.Logger;
import com.taobao.update.framework.UpdateResult;
import com.taobao.update.utils.AppInfo;
import com.taobao.update.result.BundleUpdateStep;
import com.taobao.update.test.UpdateDataFetcher;
import com.taobao.update.test.api.mtop.MtopApi;

public class UpdateTestApi {
	
	public static UpdateParams updateParams;
	public static MtopApi testDataApi;

	static{
		// Built once at class load from Logger.getContext(), so runUpdate sees any later change
		// made through setOnlineUpdateState on this shared object.
		updateParams = new UpdateParams(Logger.getContext());
		testDataApi = new MtopApi();
	}
	private void runUpdate(BundleUpdateData updateData,boolean forceUpdate,String dataSourceType){
		try {
			// The update runs only when data is present and g.isUpdated() is false, plus one of
			// these: online updates enabled, a forced call, or a SCAN source. doUpdate passes true
			// for forceUpdate, so only the first two checks can stop its calls.
			if(updateData !=null && !g.isUpdated() &&
				   (
					     updateParams.onLineUpdateEnabled 
					   || forceUpdate
					   || dataSourceType.equals(UpdateSource.SCAN)
					)
			   ){
		           BundleUpdateExecutor executor = new BundleUpdateExecutor();
		           UpdateResult resultCode = executor.execute(updateData,forceUpdate,dataSourceType);
		           // The cache is cleared on success and on the failure code -45; every other
		           // failure leaves it in place.
		           if(resultCode.success){
		        	   DataSourceManager.getInstance().clearCache();
		           }
		           else if(!resultCode.success && resultCode.errorCode == -45){
		        	   DataSourceManager.getInstance().clearCache();
		           }
		                         
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public  void doUpdate(String url){
		BundleUpdateData updateData = null;
		if(!TextUtils.isEmpty(url)){
			String dataSourceType = UpdateSource.SCAN;
			// Any non-empty value not starting with http is treated as a version value for the
			// Mtop query rather than a URL.
			if(url.startsWith("http")){
				com.tmall.update.test.UpdateResult result = new UpdateDataFetcher().getUpdateData(url);
				if(result == null){
                    BundleUpdateManager.notifyUpdateState(BundleUpdateStep.STEP1, false, "获取接口数据失败，"+url);
                    return;
				}
				else{
                     BundleUpdateManager.notifyUpdateState(BundleUpdateStep.STEP1, true, "接口请求成功");
				}
				// With no parsed bundle, the raw JSON is registered with DataSourceManager as a
				// SCAN source and nothing is executed here.
				if(result.bundleUpdateData == null){
					DataSourceManager.getInstance().addUpdateInfo(result.newUpdateJson, UpdateSource.SCAN, null);
					handleUpdateJson(result.newUpdateJson);
				}
				else{
				  updateData = result.bundleUpdateData;
				}
			}else{
				JSONObject jsonData = testDataApi.queryExplicitVersionDynamicInfo(updateParams,url);
				// The first bundle comes from a top-level bundles array, otherwise from
				// dynamic.bundles. If both are missing or empty, updateData stays null and no
				// update runs.
				if(jsonData != null && jsonData.getJSONArray("bundles") != null && !jsonData.getJSONArray("bundles").isEmpty()){
					dataSourceType = UpdateSource.MTOP_SOURCE;
				    updateData = AppInfo.toJavaObject(jsonData.getJSONArray("bundles").getJSONObject(0), BundleUpdateData.class);
				}
				else if(jsonData != null && jsonData.getJSONObject("dynamic")!= null && jsonData.getJSONObject("dynamic").getJSONArray("bundles")!= null && !jsonData.getJSONObject("dynamic").getJSONArray("bundles").isEmpty()){
				    dataSourceType = UpdateSource.MTOP_SOURCE;
				    updateData = AppInfo.toJavaObject(jsonData.getJSONObject("dynamic").getJSONArray("bundles").getJSONObject(0), BundleUpdateData.class);
				}
			}
			// Runs forced, so the online-update setting never blocks an update started through
			// doUpdate.
			if(updateData != null){
				runUpdate(updateData,true,dataSourceType);
			}

		}

	}
	
	private void handleUpdateJson(String json){
		
	}

}
