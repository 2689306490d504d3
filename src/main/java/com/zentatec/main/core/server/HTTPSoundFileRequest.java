/*
 * Builds the request for the sound file download command. The constructor stores the type,
 * bitrate, start index, limit and version, and encodeParams appends them to the query. A null
 * bitrate and any zero or negative number are left out, while the type and a locale parameter are
 * always written. The device language is sent when it occurs in SUPPORTED_LOCALE; otherwise "en"
 * is sent.
 */
package com.zentatec.main.core.server;

import com.zentatec.main.core.simulation.SysLogFile;

import java.util.Locale;

public class HTTPSoundFileRequest extends HTTPRequest {

	protected String type;
	protected String bitrate;
	protected int start_idx;
	protected int limit;
	protected int version;
	protected String soundstreamURL;
	public static final String SUPPORTED_LOCALE = "en de es fr it";
	public static final String DEFAULT_LOCALE = "en";

	public HTTPSoundFileRequest(String type, String bitrate, int start_idx,
			int limit, int version, ServerRequestListener listener) {
		super(COMMAND_SOUND_FILE_DOWNLOAD, listener);
		this.type = type;
		this.bitrate = bitrate;
		this.start_idx = start_idx;
		this.limit = limit;
		this.version = version;
		SysLogFile.getInstance().saveLogs("HTTPSoundFileRequest constructor");
		SysLogFile.getInstance().saveLogs("type" + type);
		SysLogFile.getInstance().saveLogs("bitrate" + bitrate);
		SysLogFile.getInstance().saveLogs("start_idx" + start_idx);
		SysLogFile.getInstance().saveLogs("limit " + limit);
		SysLogFile.getInstance().saveLogs("version " + version);
	}

	void encodeParams(StringBuffer sb) {
		SysLogFile.getInstance().saveLogs("HTTPSoundFileRequest encode params");
		encodeParam(sb, REQPARAM_TYPE, encode(type), false);
		if (this.bitrate != null) {
			encodeParam(sb, REQPARAM_BITRATE, encode(bitrate), false);
		}
		// A start index, limit or version of zero or less is not sent at all.
		if (this.start_idx > 0) {
			encodeParam(sb, REQPARAM_STARTIDX, encode(start_idx), false);
		}
		if (this.limit > 0) {
			encodeParam(sb, REQPARAM_LIMIT, encode(limit), false);
		}
		if (this.version > 0) {
			encodeParam(sb, REQPARAM_VERSION, encode(version), false);
		}

		// The language code is matched as a substring. For example, German gives "de", found at
		// index 3, so "de" is sent, while "ja" gives -1 and "en" is sent instead.
		if (SUPPORTED_LOCALE.indexOf(Locale.getDefault().getLanguage()) != -1) {
			encodeParam(sb, REQPARAM_LOCALE, encode(Locale.getDefault()
					.getLanguage()), true);
		} else {
			encodeParam(sb, REQPARAM_LOCALE, encode(DEFAULT_LOCALE), true);
		}
		SysLogFile.getInstance().saveLogs("params " + sb.toString());
	}

	/**
	 * Every URL built through this class carries the encoded parameters.
	 */
	public String getUrl(String location, String modifiers, boolean includeParams) {
		// The includeParams argument is ignored; true is always passed on.
		return super.getUrl(location, modifiers, true);
	}

}
