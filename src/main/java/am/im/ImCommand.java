/*
 * Maps each protocol command to the fixed integer code carried on the wire, numbered 1 through 31
 * in declaration order. Senders use getCode(), and received codes are turned back into a command
 * with fromCode.
 */
package am.im;

/**
 * 协议命令字. The codes are shared by the client and the server stand-in in stubs/.
 */
public enum ImCommand {
	IM_CMD_USER_LOGIN(1),
	IM_CMD_USER_PURE(2),
	IM_CMD_USER_REGISTER(3),
	IM_CMD_USER_HELLO(4),
	IM_CMD_USER_GET_SETUP_ID(5),
	IM_CMD_USER_SET_SETUP_ID(6),
	IM_CMD_USER_GET_APP_INFO(7),
	IM_CMD_USER_GET_UID(8),
	IM_CMD_USER_GET_INFO(9),
	IM_CMD_USER_SET_INFO(10),
	IM_PUSH_CMD_USER_LOGIN_CONFLICT(11),
	IM_CMD_IM_SEND_USER_MSG(12),
	IM_CMD_IM_USER_MSG_RECEIVED(13),
	IM_CMD_IM_SEND_TEAM_MSG(14),
	IM_CMD_IM_TEAM_MSG_RECEIVED(15),
	IM_CMD_IM_SYSTEM_MSG_RECEIVED(16),
	IM_PUSH_CMD_IM_USER_MSG(17),
	IM_PUSH_CMD_IM_TEAM_MSG(18),
	IM_PUSH_CMD_IM_SYSTEM_MSG(19),
	IM_CMD_TEAM_CREATE(20),
	IM_CMD_TEAM_DELETE(21),
	IM_CMD_TEAM_GET_ALL(22),
	IM_CMD_TEAM_GET_INFO(23),
	IM_CMD_TEAM_SET_INFO(24),
	IM_CMD_TEAM_GET_MEMBERS(25),
	IM_CMD_TEAM_ADD_MEMBER(26),
	IM_CMD_TEAM_REMOVE_MEMBER(27),
	IM_CMD_TEAM_ADD_MEMBER_2_WB(28),
	IM_CMD_TEAM_DEL_MEMBER_FROM_WB(29),
	IM_CMD_TEAM_GET_MEMBER_FROM_WB(30),
	IM_CMD_AROUND_GET_AROUND_USER_LOCATION(31);

	private final int code;

	ImCommand(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the command of that code, or null for an unknown code
	 */
	public static ImCommand fromCode(int code) {
		// A linear scan over all 31 constants. The codes are unique, so the first match is the
		// only one. Code 0, negative codes and codes of 32 or more fall through to null, so
		// callers must check for null.
		for (ImCommand command : values()) {
			if (command.code == code) {
				return command;
			}
		}

		return null;
	}
}
