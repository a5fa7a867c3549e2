package com.lorvitia.ISee;

import com.starvedia.utility.Utility;

/**
 * One camera status report (message type 0x14, received on 6039). After the header the report
 * holds tag/length/value entries: 0xC0 camera ID, 0xC5 online (1 byte), 0xC1 model ID (1 byte),
 * 0xC2 function bits, 0xC3 function version, 0xC4 function usage, 0xC6 firmware version,
 * 0xC7 config version (ints, 4 bytes big-endian) and 0xC8 client model ID (strings end with a 0).
 */
public class CamIDOnlineStatusData {
	static final int FUNCTION_BITS_LEN = 8;

	public String camID;
	public int Online_modelID;
	public byte[] function_bits;
	public int function_version;
	public int function_usage;
	public byte cam_color;
	public int firmware_version;
	public int config_version;
	public String clientModelID;

	/**
	 * Reads one report into the fields; a new function_bits array each time.
	 * @return 0, or a negative value for a packet that is not a readable status report
	 */
	public int Parse(byte[] pkt) {
		if (pkt == null || pkt.length < 7 || pkt[0] != (byte) 0xAB || pkt[1] != (byte) 0xCD || pkt[5] != 0x14)
			return -1;
		int end = Math.min((Utility.toUnsigned(pkt[2]) << 8) + Utility.toUnsigned(pkt[3]) + 4, pkt.length);

		camID = null;
		clientModelID = null;
		Online_modelID = 0;
		function_bits = new byte[FUNCTION_BITS_LEN];
		function_version = function_usage = firmware_version = config_version = 0;
		cam_color = 0;
		for (int i = 6; i + 1 < end && pkt[i] != (byte) 0xFE;) {
			int tag = Utility.toUnsigned(pkt[i]), len = Utility.toUnsigned(pkt[i + 1]), v = i + 2;
			if (v + len > end) return -2;
			switch (tag) {
			case 0xC0: camID = string(pkt, v, len); break;
			case 0xC1: Online_modelID = Utility.toUnsigned(pkt[v]); break;
			case 0xC2:
				function_bits = new byte[Math.max(FUNCTION_BITS_LEN, len)];
				System.arraycopy(pkt, v, function_bits, 0, len);
				break;
			case 0xC3: function_version = integer(pkt, v); break;
			case 0xC4: function_usage = integer(pkt, v); break;
			case 0xC5: cam_color = pkt[v]; break;
			case 0xC6: firmware_version = integer(pkt, v); break;
			case 0xC7: config_version = integer(pkt, v); break;
			case 0xC8: clientModelID = string(pkt, v, len); break;
			default: break;
			}
			i = v + len;
		}
		return (camID == null) ? -3 : 0;
	}

	private static String string(byte[] pkt, int offset, int len) {
		int n = 0;
		while (n < len && pkt[offset + n] != 0) n++;
		return new String(pkt, offset, n);
	}

	/** A 4-byte big-endian int, as the hub sends ints. */
	static int integer(byte[] pkt, int offset) {
		return ((pkt[offset] & 0xff) << 24) | ((pkt[offset + 1] & 0xff) << 16) | ((pkt[offset + 2] & 0xff) << 8) | (pkt[offset + 3] & 0xff);
	}
}
