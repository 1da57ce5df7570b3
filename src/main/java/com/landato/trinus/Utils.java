/*
 * Static helpers for networking, Wi-Fi and display settings. One helper picks a local IPv4 address
 * and its broadcast address, preferring USB tethering, then Wi-Fi, then Ethernet. Others check for
 * or join a named Wi-Fi network, build random strings and look up resources by name. The last one
 * turns command values into display fractions. The only shared state is the firstScan flag, which
 * limits Wi-Fi scans to the first connect attempt in the process.
 */
package com.landato.trinus;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Utils {
	
	final static String chars = "1234567890qwertyuioplkjhgfdsazxcvbnm";
	private static boolean firstScan=true;
	
	//Params out, Network type,local, broadcast,
	public static synchronized DetectedNetwork getBroadcastAddress() throws Exception {
	    InetAddress [] addressesNdis=null;
	    InetAddress [] addressesUsb=null;
	    InetAddress [] addressesWlan=null;
	    InetAddress [] addressesEth=null;

	    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	    // Interfaces are sorted by substrings of their display names; when two match the same
	    // kind, the later one in the list replaces the earlier.
	    for (NetworkInterface intf : interfaces) {
	    	if(intf.isUp() && !intf.isLoopback()){
	    		if(intf.getDisplayName().contains("wlan")){
	    			addressesWlan = getAddresses(intf);    			
	    		}else if(intf.getDisplayName().contains("ndis")){
	    			addressesNdis = getAddresses(intf);
	    		}else if(intf.getDisplayName().contains("usb")){
	    			addressesUsb = getAddresses(intf);
	    		}else if(intf.getDisplayName().contains("eth")){
	    			addressesEth = getAddresses(intf);
	    		}
	    		Log.i("trinus","Network found "+intf.getDisplayName()+" "+intf.getDisplayName().contains("wlan"));
	    	}
	    }
		DetectedNetwork reply;
		//get broadcast address
	    if(addressesNdis!=null){
			Log.i("trinus","Found NDIS network to use");
	    	reply= new DetectedNetwork(true,"USB",addressesNdis[0].getHostAddress(),addressesNdis[1].getHostAddress()); //USB
	    }else if(addressesUsb!=null){
			Log.i("trinus","Found USB network to use");
	       	reply = new DetectedNetwork(true,"USB",addressesUsb[0].getHostAddress(),addressesUsb[1].getHostAddress()); //USB
	    }else if(addressesWlan!=null){
				Log.i("trinus","Found wlan network to use");
	    	reply= new DetectedNetwork(false,"WIFI",addressesWlan[0].getHostAddress(),addressesWlan[1].getHostAddress()); //LAN/WIFI
	    }else if(addressesEth!=null){
			Log.i("trinus","Found eth network to use");
	    	reply = new DetectedNetwork(false,"Ethernet",addressesEth[0].getHostAddress(),addressesEth[1].getHostAddress()); //LAN/WIFI
	    }else{
			Log.i("trinus","No network found for broadcasting");
	    	// An interface with no IPv4 broadcast address leaves its slot null, so an up Wi-Fi
	    	// link with only IPv6 still ends here.
	    	throw new Exception("No network found");
	    }
	    return reply;
	}

	/**
	 * Returns the first address that has a broadcast address and no colon, which skips IPv6. The
	 * result holds the local address, then the broadcast one; it is null if none match.
	 */
	private static InetAddress[] getAddresses(NetworkInterface netInt) {
		for (InterfaceAddress ia : netInt.getInterfaceAddresses()) {
    		if(ia.getBroadcast()!=null && !ia.getAddress().getHostAddress().contains(":")){
    			return new InetAddress[]{ia.getAddress(),ia.getBroadcast()};
    		}
		}
		return null;
	}

	public static String randomString( int len ) 
	{
		Random generator = new Random();
	   StringBuilder randomStringBuilder = new StringBuilder();
	   char tempChar;
	   // Each character is drawn uniformly from the 36-character alphabet; a len of 0 gives an
	   // empty string.
	   for ( int i = 0; i < len; i++ ){
	      tempChar = chars.charAt(generator.nextInt(chars.length()));
	      randomStringBuilder.append(tempChar);
	   }
	   return randomStringBuilder.toString();
	}
	
	public static int getResourceByName(String resName,String type,Activity activity){
		// Android returns 0 when no resource of that name and type exists, which callers treat as
		// not found.
		return activity.getResources().getIdentifier(resName,type,activity.getPackageName());
	}

	public static String getUniqueId(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo  wInfo = wifiManager.getConnectionInfo();
		// Returns the MAC address that WifiInfo reports for the current Wi-Fi connection.
		return wInfo.getMacAddress();
	}
	
	public static boolean isSSIDWifiConnected(Context ctx, String networkSSID) {
		try {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo ();
			
			if(
					info.getSupplicantState()==SupplicantState.COMPLETED
				||
						WifiInfo.getDetailedStateOf(info.getSupplicantState())==NetworkInfo.DetailedState.CONNECTING
				)
				{
				String id = info.getSSID();
				// The SSID is compared exactly as given, so the caller must include the quotes
				// Android puts around it; attemptWifiConnect adds those quotes itself.
				if(id!=null && id.equals(networkSSID) ) {
					return true;
				}
			}
			
		}catch (Exception e) {
			Log.e("trinus","Could not try wifi connection",e);
		}
		return false;
	}	
	
	 /**
	  * Returns false if the device is already connected or connecting to that SSID, if the
	  * configured list is null, or if any step throws. It returns true otherwise, even when the
	  * network was never enabled.
	  */
	 public static boolean attemptWifiConnect(Context ctx, String networkSSID,String networkPass){
		try {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			
			WifiInfo info = wifiManager.getConnectionInfo ();
			if(
					info.getSupplicantState()==SupplicantState.COMPLETED
				||
						WifiInfo.getDetailedStateOf(info.getSupplicantState())==NetworkInfo.DetailedState.CONNECTING
				)
				{
				String id = info.getSSID();
				if(id!=null && id.equals("\""+networkSSID+"\"") )
					return false;
			}
			boolean contains=false;
			List<WifiConfiguration> configs =wifiManager.getConfiguredNetworks();
			if(configs!=null){
				for(WifiConfiguration config : configs){
					if(config.SSID!=null && config.SSID.equals("\""+networkSSID+"\"")){
						contains=true;
						break;
					}
				}
				// An unknown SSID is added as a WPA pre-shared-key network, with both the name and
				// the password wrapped in quotes.
				if(!contains){
				  WifiConfiguration conf = new WifiConfiguration();
				  conf.SSID = "\"" + networkSSID + "\"";   // Please note the quotes
				  conf.preSharedKey = "\""+networkPass+"\"";
				  wifiManager.addNetwork(conf);
				}

				for(WifiConfiguration config :  wifiManager.getConfiguredNetworks()){
					if(config.SSID!=null && config.SSID.equals("\""+networkSSID+"\"")){

						// Only the first attempt in the process starts a scan; later calls read
						// whatever scan results are already cached.
						if(firstScan){
							firstScan=false;
							wifiManager.startScan();
						}
						List<ScanResult> results = wifiManager.getScanResults();
						for(ScanResult result:results){
							
							 System.out.print("*"+result.SSID);
							// Scan results carry the bare SSID, so the unquoted name is compared
							// here. The network is enabled only if it is currently visible.
							if(result.SSID.equals(networkSSID)){
								//networkFound
								wifiManager.enableNetwork(config.networkId,true);
								break;
							}
						}
						return true;
					}
				}
			    return true;
			}
		}catch (Exception e) {
			Log.e("trinus","Could not try wifi connection",e);
		}
		return false;
	}

	public static float convertCmdToPercentage(int cmdId,int val){
		switch (cmdId) {
			case Consts.CMD_SCALE_X:
			case Consts.CMD_SCALE_Y:
				// Scale values are divided by 400000: 400000 gives 1.0 and 200000 gives 0.5.
				return (val/400000f);
			case Consts.CMD_SCREEN_CENTER_X:
			case Consts.CMD_SCREEN_CENTER_Y:
				// Center values are read in millionths around a midpoint and divided by 10: 500000
				// gives 0, 1000000 gives 0.05 and 0 gives -0.05. Any other command id gives 0.
				return (((val/1000000f)-0.5f)/10f);
			default:
				break;
		}
		return 0;
	}
}
