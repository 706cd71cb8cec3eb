/*
 * Seeds and keeps up to date the stored longitude and latitude, using only the network provider.
 * startLocationUpdates returns false only when PushConfig has no context, and true even if the
 * provider is missing or setup throws.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obretor.push.PushConfig;

public final class LocationHelper {
	
	/**
	 * 尝试启动地理位置信息自动更新, 如果context为空, 则返回失败
	 */
	public static boolean startLocationUpdates(){
		Context context = PushConfig.getContext();
		if (context == null)
			return false;
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try{
			//仅基于网络实现地理位置信息获取
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null){
				//更新一次位置信息缓存
				Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				saveLocation(loc);
				
				//注册一个位置更新监听器
				LocationUpdateListener locationListener = new LocationUpdateListener();
				// The arguments mean at most one update per ten minutes (1000*60*10 ms), and only
				// after moving 100 metres.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						1000 * 60 * 10, 100, locationListener);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		//返回结果
		return true;
	}
	
	static void saveLocation(Location loc){
		if (loc != null){
			PushConfig.setLongitude(loc.getLongitude());
			PushConfig.setLatitude(loc.getLatitude());
		}
	}
}
