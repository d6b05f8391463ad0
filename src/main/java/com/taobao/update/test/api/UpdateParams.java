/*
 * Loads build identity from the build.txt asset and decides whether online bundle updates are on.
 * The constructor splits the asset into buildId, targetVersion and dexCode. It then sets
 * onLineUpdateEnabled from isOnlineUpdateEnabled, which checks the asset, then a stored
 * preference, then the debug flag. setOnlineUpdateState writes the preference that this lookup
 * reads.
 */
package com.taobao.update.test.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.taobao.atlas.framework.g;
import android.taobao.atlas.runtime.RuntimeVariables;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateParams {
	
	public  String buildId;
    public  String targetVersion;
    public  String dexCode;
    
    public boolean onLineUpdateEnabled = true;
    
    public UpdateParams(Context context){
        String buildInfo = readAssetText("build.txt", context);
        if(buildInfo != null){
 	       // Lines are concatenated without separators, so the asset must read as exactly three
 	       // comma-separated values such as "101,1.0.0,7"; any other count leaves all three fields
 	       // null.
 	       String[] infoList = buildInfo.split("\\,");
  	       if(infoList != null && infoList.length == 3){
  		      buildId = infoList[0];
  		      targetVersion = infoList[1];
  		      dexCode = infoList[2];
  	       }
        }
       onLineUpdateEnabled = isOnlineUpdateEnabled();
    }
    
    private String readAssetText(String fileName,Context context){
 	   BufferedReader reader =null;
 	   try {
 	        InputStreamReader inputReader = new InputStreamReader( context.getResources().getAssets().open(fileName), "UTF-8");
 	        reader = new BufferedReader(inputReader);
 	        String line = "";
 	        String result = "";
 	        while((line = reader.readLine()) != null){
 	        	result += line;
 	         }
 	       return result;
 		     
 	    } catch (Exception e) {
 	    	e.printStackTrace(); 
 	    }finally{

            if(reader!=null){
                try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
 	    }
 	   return null;
    }
    
    
    public static boolean isOnlineUpdateEnabled(){
        try {
			InputStream build = RuntimeVariables.androidApplication.getAssets().open("build.txt");
			// The mere presence of build.txt disables online updates, before the stored preference
			// is consulted.
			if(build !=null){
			    build.close();
			    return false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        // The preference is stored as text, and Boolean.parseBoolean gives true only for "true"
        // ignoring case, so any other stored value turns updates off.
        String state = PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication).getString("auto_bundle_update", "");
        if(!TextUtils.isEmpty(state)){
            return Boolean.parseBoolean(state);
        }else{
            // With no stored choice, the default is the negation of g.isDeubgMode().
            return !g.isDeubgMode();
        }
    }
    
    
    public void setOnlineUpdateState(boolean state){
        // Writes only when the value changes, and stores it as text so isOnlineUpdateEnabled can
        // parse it back; commit saves it synchronously.
        if(state != onLineUpdateEnabled){
        	onLineUpdateEnabled = state;
            PreferenceManager.getDefaultSharedPreferences(RuntimeVariables.androidApplication).edit().putString("auto_bundle_update", onLineUpdateEnabled+"").commit();
        }
    }

}
