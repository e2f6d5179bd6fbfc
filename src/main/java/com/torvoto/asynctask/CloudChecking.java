/*
 * Polls a cloud state file for each device in a list on a background thread and mirrors any
 * changes into the local databases. doInBackground walks the first list argument and calls
 * checkOnCloud for each device. Only devices of type "Log Fire" whose reply starts with "PWO" are
 * processed further. From that reply the code reads a power flag and a burner level, then writes
 * the device state through DeviceDB and the burner level through LogFireDB, each only when it
 * differs from the stored value. Any exception is logged inside checkOnCloud, so one failing
 * device does not stop the loop over the rest.
 */
package com.torvoto.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.Network.HttpURLi;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.LogFire;
import com.valsaRia.ZoneContentsActivity;
import com.torvoto.commands.CloudCommands;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.LogFireDB;

import java.net.URI;
import java.util.List;

public class CloudChecking extends AsyncTask<List<Device>, Integer, Long> {
	ZoneContentsActivity context;
	

	/**
	 *  Constructor 
	 * @param context
	 */

	public CloudChecking(ZoneContentsActivity context){
		this.context=context;
	}
	
	@Override
	protected Long doInBackground(List<Device>... modDevices) {
		for (int i=0; i<modDevices[0].size(); i++) {
			checkOnCloud(modDevices[0].get(i));
		}
		return null;
	}
	
	private void checkOnCloud(Device modDev){
		String return_string = null;
    	try{
    		String encodedMake = CloudCommands.convertDeviceMake(modDev.getDeviceMake());
    		// Each device make maps to its own state file under the base URL.
    		String stateUrl = com.ServerURLs.at("http://www.device-cloud.example/home/database/")+encodedMake+"/DState.ds";
			URI uri = new URI(stateUrl);
			return_string = new HttpURLi().performGetCall(uri.toString());
			
			if(modDev.getType().equals("Log Fire")){
				if("".equals(return_string)){
					Log.e("Cloud checking", "checkOnCloud response is null. check the netaddress");//if get empty string, log an error and return.
					return;
				}
				boolean ifNeedToUpdate = false;
				if(return_string.substring(0, 3).equals("PWO")){
	    			DeviceDB dbdevice  = new DeviceDB(context);
					LogFireDB logfiredb = new LogFireDB(context);
					dbdevice.open();
					logfiredb.open();
					String powerOnString = return_string.substring(3, 6);
					boolean ifStateChanged;
					// Only a mismatch changes the state. For example, a stored "On" with flag
					// "_NO" becomes "Off", while any other flag leaves ifStateChanged false.
					if(modDev.getState().equals("On")){
    					if(powerOnString.equals("_NO")){
    						modDev.setState("Off");
    						ifStateChanged = true;
    					}else{
    						ifStateChanged = false;
    					}
					}else{
    					if(powerOnString.equals("YES")){
    						modDev.setState("On");
    						ifStateChanged = true;
    					}else{
    						ifStateChanged = false;
    					}
					}
					
					// Characters 9 to 11 are read as the level, so "012" gives 12. A slice that is
					// not a number throws NumberFormatException, which the catch below logs.
					String burnerLevel = return_string.substring(9, 12);
					LogFire logfireDev = logfiredb.getDevice(modDev.getDeviceID());
					int oldLevel = logfireDev.getBurnerLevel();
					if(oldLevel != Integer.parseInt(burnerLevel)){//when the burner level is changed
						logfireDev.setBurnerLevel(Integer.parseInt(burnerLevel));
						ifNeedToUpdate = true;
					}
					if(ifStateChanged){
	    				dbdevice.updateDeviceState(modDev.getDeviceID(), modDev.getState());
					}
					if(ifNeedToUpdate){
	    				logfiredb.updateDevice(logfireDev);
					}
				logfiredb.close();
				dbdevice.close();
				}
			}
		}
    	catch(Exception e){
            Log.e("log_tag", "Error in http connection "+e.toString());
        }
	}
	
}
