/*
 * Static helpers for the push service: picking a start time in an early-morning window, converting
 * tag-id sets to and from JSON text, re-enabling the app and its receiver and service if they are
 * disabled, merging tag ids per type, and round-tripping strings through ByteCipher as base-36
 * text. deserializeShortSet reads what serializeShortSet writes, and decryptFromString reverses
 * encryptToString.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class PushUtils {
	
	private static final int MINUTE_MS = 60 * 1000;
	private static final int HOUR_MINUTES = 60;
	
	/**
	 * 如果当前时间在2点到endTime点之间, 返回当前时间, 否则返回下一个2点到endTime点之间的随机时间
	 */
	public static long nextRandomTime(int endTime){
		Calendar calendar = Calendar.getInstance();
		int startTime = 2;
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// endTime is an inclusive hour, so with endTime 5 any moment from 02:00 to 05:59 returns
		// now.
		if (hour >= startTime && hour <= endTime){
			//当前就是在合法时间内
			return calendar.getTimeInMillis();
		} else{
			//不在合法时间内, 正好赶上了0点后, 就安排在2点到endTime之间的某个时候启动
			//如果正好赶上了endTime到24点, 就安排在第二天2点到endTime之间的某个时候启动
			calendar.add(Calendar.DATE, hour < startTime ? 0 : 1);
			// The date moves forward only when the time is past endTime. Setting the hour keeps
			// the current minutes and seconds, so 23:40:10 becomes 02:40:10 the next day.
			calendar.set(Calendar.HOUR_OF_DAY, startTime);
			
			//计算一个随机的时间
			Random random = new Random();
			// The offset lies below (endTime - 2) hours; with endTime 5 that is under 10,800,000
			// ms, so up to three hours after the base time.
			long randomTimeMs = Math.abs(random.nextLong()) % ((endTime - startTime) * (long) HOUR_MINUTES * MINUTE_MS);
			
			// Only whole seconds are added, dropping the millisecond remainder.
			calendar.add(Calendar.SECOND, (int)(randomTimeMs / 1000));
			return calendar.getTimeInMillis();
		}
	}
	
	public static String serializeShortSet(Set<Short> set){
		// A null set becomes an empty string rather than an empty JSON array.
		if (set == null)
			return "";
		
		JSONArray json = new JSONArray();
		for (Short s : set){
			json.put(s.shortValue());
		}
		
		return json.toString();
	}
	
	public static Set<Short> deserializeShortSet(String str){
		Set<Short> set = new HashSet<Short>();
		try {
			JSONArray json = new JSONArray(str);
			for (int i = 0; i < json.length(); i++){
				// getInt followed by the cast narrows each number to short, so values outside the
				// short range wrap around.
				set.add((short)json.getInt(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any malformed text yields null rather than a partly filled set.
			set = null;
		}
		return set;
	}
	
	
	/**
	 * 尝试激活SDK的application, service和receiver, 确保推送功能能够开启
	 */
	public static void enableDisabledComponents(Context context){
		PackageManager pm  = context.getPackageManager();
		
		//检查并启动应用
		String appPackage = context.getPackageName();
		int app_status = pm.getApplicationEnabledSetting(appPackage);
		// Only an explicit DISABLED state triggers a change, and DONT_KILL_APP keeps the running
		// process alive while the setting flips. The receiver and service checks below follow the
		// same rule.
		boolean app_disabled = app_status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		AppLogger.log("component_status", "application is disabled: " + app_disabled);
		if (app_disabled){
			//启动应用
			pm.setApplicationEnabledSetting(appPackage, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);
			AppLogger.log("component_status", "application is enabled");
		}
		
		//检查并启用receiver
		ComponentName receiver = new ComponentName(context.getPackageName(), "com.obretor.push.Receiver");
		int receiver_status = pm.getComponentEnabledSetting(receiver);
		boolean receiver_disabled = receiver_status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		AppLogger.log("component_status", "receiver is disabled: " + receiver_disabled);
		//如果有这种用系统机制禁用了receiver的情况, 则重新启动receiver
		if (receiver_disabled){
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);
			AppLogger.log("component_status", "receiver is enabled");
		}
		
		//检查并启用服务
		ComponentName service = new ComponentName(context.getPackageName(), "com.obretor.push.PushService");
		int service_status = pm.getComponentEnabledSetting(service);
		boolean service_disabled = service_status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		AppLogger.log("component_status", "service is disabled: " + service_disabled);
		if (service_disabled){
			pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);
			AppLogger.log("component_status", "service is enabled");
		}
	}
	
	public static void addTagToMap(Map<String, Set<Short>> map, TagBody tag){
		// Tags are keyed by the string form of their type, for example type 3 under "3". Ids from
		// several tags of the same type merge into one set.
		String key = tag.type + "";
		Set<Short> idsInType = map.get(key);
		if (idsInType == null){
			idsInType = new HashSet<Short>();
			map.put(key, idsInType);
		}
		//合并id
		idsInType.addAll(tag.tags);
	}
	
	public static String encryptToString(String input){
		// Uses the platform default charset, and decryptFromString decodes with the same default.
		byte[] data = input.getBytes();
		data = ByteCipher.getInstance().encrypt(data);
		// The cipher output is read as a signed big-endian number, so the base-36 text may start
		// with a minus sign.
		BigInteger b = new BigInteger(data);
		return b.toString(36);
	}
	
	public static String decryptFromString(String input){
		if (input == null)
			return null;
		try{
			BigInteger b = new BigInteger(input, 36);
			byte[] data = b.toByteArray();
			data = ByteCipher.getInstance().decrypt(data);
			return new String(data);
		} catch (Throwable e){
			e.printStackTrace();
		}
		return null;
	}
}
