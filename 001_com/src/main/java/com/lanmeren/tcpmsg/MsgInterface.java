package com.lanmeren.tcpmsg;

/**
 * Message codes of the tcpmsg protocol. A message with a code of zero or more, or MSG_DATA,
 * carries data; other negative codes are commands or answers.
 */
public interface MsgInterface {
	int MSG_DATA = -10000;
	int MSG_END = -10001;
	int MSG_ACK = -10010;
	int MSG_ERROR = -10012;
	int MSG_CLOSE = -10020;
}
