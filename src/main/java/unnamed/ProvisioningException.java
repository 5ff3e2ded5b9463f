package unnamed;

/**
 * Mapping between OTAP error codes and failure states.
 */
public final class ProvisioningException extends Exception {
	/**
	 * The OTAP error code. A code of <code>900</code> signifies success, or an
	 * unset code.
	 */
	public int code = -1;

	/**
	 * Instances start at 900, overwriting the -1 from the field initializer.
	 */
	private ProvisioningException() {
		code = 900;
	}

	public String getMessage() {
		switch (code) {
		case 900:
			return "900 Success";
		case 901:
			return "901 Insufficient Memory";
		case 902:
			return "902 User Cancelled";
		case 903:
			return "903 Loss of Service";
		case 904:
			return "904 JAR Size Mismatch";
		case 905:
			return "905 Attribute Mismatch";
		case 906:
			return "906 Invalid Descriptor";
		case 907:
			return "907 Invalid JAR";
		case 908:
			return "908 Incompatible Configuration or Profile";
		case 909:
			return "909 Application Authentication Failure";
		case 910:
			return "910 Application Authorization Failure";
		case 911:
			return "911 Push registration failure";
		case 912:
			return "912 Deletion Notification";
		default:
			// Codes outside 900-912, such as -1, have no message.
			return null;
		}
	}
}
