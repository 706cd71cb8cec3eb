/*
 * Module numbers for packets; RequestStore stamps REQUEST on every queued packet.
 */
package unnamed;

/**
 * The module a packet names on the long link.
 */
public final class PushModule {
	public static final int REQUEST = 1;
	public static final int RESPONSE = 2;
	public static final int PUSH = 3;
}
