/*
 * Plain fields for one result sent to an app, with no behaviour of their own.
 */
package unnamed;

/**
 * A RESULT for an app: action is its COMMAND, message its ERROR and value its ADDITION.
 */
public final class PushResult {
	public String action;
	public String packageName;
	public int code;
	public String message;
	public String value;
}
