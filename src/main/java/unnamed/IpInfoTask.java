/*
 * Background lookup of country, region and city for one IP address. doInBackground fetches the
 * lookup service's reply over HTTP as one string, off the main thread. onPostExecute then parses
 * it through IpInfoManager.parseIpInfo. Only when parsing yields a result are the info and the
 * current time stored in PushConfig. A null reply from a failed fetch leaves the stored info
 * unchanged.
 */
package unnamed;

import android.os.AsyncTask;

import com.obretor.push.PushConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * 针对指定的ip, 获得国家, 地区信息
 *
 */
final class IpInfoTask extends AsyncTask<String, Void, String>{
	
	/**
	 * 从taobao.com获得ip信息
	 */
	private static String fetchIpInfo(String... ips){
		String result = null;
		BufferedReader in = null;
		try {
			// Only the first argument is used, so execute must be given at least one IP.
			String ip = ips[0];
			URL url = new URL("http://ip.taobao.com/service/getIpInfo.php?ip=" + ip);
			URLConnection conn = url.openConnection();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }
            in.close();
            result = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	protected final String doInBackground(String... params) {
		return fetchIpInfo(params);
	}
	
	@Override
	protected final void onPostExecute(String ipInfoString) {
		IpInfo ipInfo = IpInfoManager.parseIpInfo(ipInfoString);
		if (ipInfo != null){
			PushConfig.setIpInfo(ipInfo);
			PushConfig.setIpInfoTime(System.currentTimeMillis());
		}
	}
}
