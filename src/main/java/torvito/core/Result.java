package torvito.core;

import torvito.util.ResourcesUtil;

import com.moolocker.R;

/**
 * Outcome of a background call: no error and the data, or an error and an optional message. The
 * second constructor argument is the data when there is no error, else the message.
 */
public class Result {

	private final Error error;
	private final Object data;
	private final String message;

	public Result(Error error) {
		this(error, null);
	}

	public Result(Error error, Object value) {
		this.error = error;
		if (error == null) {
			this.data = value;
			this.message = null;
		} else {
			this.data = null;
			this.message = (String) value;
		}
	}

	public boolean isSuccess() {
		return error == null;
	}

	public Object getData() {
		return data;
	}

	public Error getError() {
		return error;
	}

	/**
	 * The message given with the error, else the standard one for the error.
	 */
	public String getErrorMessage() {
		if (message != null) {
			return message;
		}
		return error != null ? getMessage(error) : null;
	}

	public static String getMessage(Error error) {
		switch (error) {
			case OFFLINE:
				return ResourcesUtil.getString(R.string.no_internet_connection);
			case DATA:
				return ResourcesUtil.getString(R.string.error_data);
			case EMPTY:
				return ResourcesUtil.getString(R.string.error_empty);
			default:
				return ResourcesUtil.getString(R.string.connection_problem);
		}
	}
}
