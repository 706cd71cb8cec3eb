/*
 * Holds the country, region and city that PushConfig.setIpInfo stores together.
 */
package unnamed;

public final class IpInfo {
	public String country;
	public String region;
	public String city;
}
