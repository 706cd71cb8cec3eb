package unnamed;

import com.obretor.push.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to retrieving ip info from taobao.com
 *
 */
public final class IpInfoManager {

    /**
     * check if we need to refresh ip info (at most once in 6 hours), if necessary, start a task to retrieve ip info
     */
	public static void refreshIpInfo(String ip){
		long last_refresh_time = PushConfig.getLastIpRefreshTime();
		//update ip info once per 6 hours
		if (System.currentTimeMillis() - 1000L * 60 * 60 * 6 > last_refresh_time){
			IpInfoTask task = new IpInfoTask();
			task.execute(ip);
		}
	}
	
	/**
	 * Returns null for null input, a nonzero code or any JSON error. getString throws if country,
	 * region or city is missing, which also ends in null.
	 */
	static IpInfo parseIpInfo(String ip_info){
		IpInfo ipInfo = null;
		try{
			if (ip_info != null){
				JSONObject json = new JSONObject(ip_info);
				int code = json.getInt("code");
				if (code == 0){
					JSONObject data = json.getJSONObject("data");
					if (data != null){
						ipInfo = new IpInfo();
						ipInfo.country = data.getString("country");
						ipInfo.region = data.getString("region");
						ipInfo.city = data.getString("city");
					}
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}

		return ipInfo;
	}
}
