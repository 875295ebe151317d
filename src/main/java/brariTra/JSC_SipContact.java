/*
 * Parses a SIP contact value and keeps its parts in fields that the getters read. The value can be
 * "*", a bare sip: address, or an optional display name followed by an address in angle brackets,
 * then up to two ';' contact parameters. decodeSIP loads the text into _buff and moves the cursor
 * _idx by calling the check methods in grammar order. Each check clears the shared _TOKEN and
 * _TOKENLEN, matches at _idx without moving, and leaves the matched text in _TOKEN; the caller
 * then moves on with advance or advance1. An out-of-range charAt or a failed parseInt is caught in
 * decodeSIP, which stops quietly with the fields filled so far.
 */
package brariTra;

public class JSC_SipContact {

	protected JSC_SipContact() {
	}

	/**
	 * Steps the cursor over the last matched token by _TOKENLEN, then over any spaces. _TOKENLEN
	 * is not cleared here, so a second call with no tokenInit between them moves again by the same
	 * amount. That is why several checks call tokenInit before they return.
	 */
	private void advance() {
		_idx += _TOKENLEN;
		boolean done = false;
		while (!done) {
			if (_idx < _len && _buff.charAt(_idx) == ' ')
				_idx++;
			else
				done = true;
		}
	}

	private void advance1() {
		_idx++;
	}

	private void back1() {
		_idx--;
	}

	/**
	 * Matches "sip:", an optional user part ending in '@', the host with an optional port,
	 * optional method parameters, and at most one ;tag= or other ;parameter. A missing '@' or host
	 * only calls error(), which does nothing, so parsing goes on. It returns false only when
	 * "sip:" is absent.
	 */
	private boolean checkADDR_SPEC() {
		tokenInit();
		if (checkSIP()) {
			advance();
			if (checkUSERINFO()) {
				// checkUSERINFO leaves the password in the token, or leaves the token empty, so
				// this steps past the password or only past spaces.
				advance();
				if (checkAROBAS()) {
					advance1();
				} else
					error();
			}
			if (checkHOSTPORT())
				advance();
			else
				error();
			// The result is not used; when the text after ';' is not a method parameter, back1
			// leaves the cursor on the ';' for the tag and parameter checks below.
			checkURL_PARAMETERS();
			if (checkTAGPARAM()) {
				advance();
				// checkTAGPARAM reads the value with checkPASSWORD starting at "tag=" itself, so
				// the stored text keeps that prefix: ";tag=ab1>" stores "tag=ab1".
				_tagParam = _TOKEN.toString();
			} else if (checkINURIPARAMETERS()) {
				advance();
				_inUriParameters = _TOKEN.toString();
			} else
				return true;

			// With the token cleared, the caller's advance() only skips spaces instead of stepping
			// over the parameter again.
			tokenInit();
			return true;
		}
		return false;
	}

	private boolean checkAROBAS() {

		tokenInit();
		return current() == '@';
	}

	private boolean checkSEMICOLON() {

		tokenInit();
		return current() == ';';
	}

	/**
	 * Matches one contact parameter at _idx: q=, action=, expires= or m2mpr=. It returns false for
	 * an unknown name or for m2mpr= with no value. A q= or expires= with a bad value, such as
	 * "q=x", calls error() and still returns true. The action= value is not read, and a quoted
	 * expires value is accepted without being stored.
	 */
	private boolean checkCONTACT_PARAMS() {
		tokenInit();

		if (checkQ()) {
			advance();
			if (checkQVALUE()) {
				advance();
				_q = _TOKEN.toString();
				tokenInit();
				return true;
			}
		} else if (checkACTION()) {
			advance();
			return true;
		} else if (checkEXPIRES()) {
			advance();
			if (checkGUILL())
				return true;
			else if (checkNUMS()) {
				advance();
				_expires = _TOKEN.toString();
				return true;
			}
		} else {
			if (checkM2MPRIVATE()) {
				advance();
				if (checkPASSWORD()) {
					_m2mPrivateData = _TOKEN.toString();
					return true;
				}
			}
			return false;
		}

		error();
		return true;
	}

	private boolean checkDOT() {

		tokenInit();
		if (current() == '.') {
			tokenAdd(current());
			return true;
		} else
			return false;
	}

	private boolean checkDOTDOT() {

		tokenInit();
		return current() == ':';
	}

	private boolean checkEOL() {

		return _idx >= _len;
	}

	private boolean checkGUILL() {

		tokenInit();
		return current() == '"';
	}

	private boolean checkINF() {

		tokenInit();
		return current() == '<';
	}

	private boolean checkINURIPARAMETERS() {

		tokenInit();
		if (checkPTVIRG()) {
			advance1();
			if (checkPASSWORD())
				return true;
		}

		return false;
	}

	/**
	 * Consumes methods= followed by a quoted list and leaves the cursor after the closing quote.
	 * The list is stepped over but not stored, because the next checkGUILL clears the token.
	 */
	private boolean checkMETHODS_PARAM() {

		tokenInit();
		if (_buff.charAt(_idx) == 'm') {
			tokenAdd(_buff.charAt(_idx));
			if (_buff.charAt(_idx + 1) == 'e') {
				tokenAdd(_buff.charAt(_idx + 1));
				if (_buff.charAt(_idx + 2) == 't') {
					tokenAdd(_buff.charAt(_idx + 2));
					if (_buff.charAt(_idx + 3) == 'h') {
						tokenAdd(_buff.charAt(_idx + 3));
						if (_buff.charAt(_idx + 4) == 'o') {
							tokenAdd(_buff.charAt(_idx + 4));
							if (_buff.charAt(_idx + 5) == 'd') {
								tokenAdd(_buff.charAt(_idx + 5));
								if (_buff.charAt(_idx + 6) == 's') {
									tokenAdd(_buff.charAt(_idx + 6));
									if (_buff.charAt(_idx + 7) == '=') {
										tokenAdd(_buff.charAt(_idx + 7));
										advance();
										if (checkGUILL()) {
											advance1();
											int i = 0;
											while (_buff.charAt(_idx + i) != '"') {
												tokenAdd(_buff.charAt(_idx + i));
												i++;
											}
											advance();
											if (checkGUILL()) {
												advance1();
												return true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Expects a quote, then "method=", then another quote, and stores nothing; on success the
	 * cursor ends after the second quote.
	 */
	private boolean checkMETHOD_PARAM() {

		if (checkGUILL()) {
			advance1();
			tokenInit();
			if (_buff.charAt(_idx) == 'm') {
				tokenAdd(_buff.charAt(_idx));
				if (_buff.charAt(_idx + 1) == 'e') {
					tokenAdd(_buff.charAt(_idx + 1));
					if (_buff.charAt(_idx + 2) == 't')
						tokenAdd(_buff.charAt(_idx + 2));
					if (_buff.charAt(_idx + 3) == 'h') {
						tokenAdd(_buff.charAt(_idx + 3));
						if (_buff.charAt(_idx + 4) == 'o') {
							tokenAdd(_buff.charAt(_idx + 4));
							if (_buff.charAt(_idx + 5) == 'd') {
								tokenAdd(_buff.charAt(_idx + 5));
								if (_buff.charAt(_idx + 6) == '=') {
									tokenAdd(_buff.charAt(_idx + 6));
									advance();
									if (checkGUILL()) {
										advance1();
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Matches an optional display name, then '<', an addr-spec and '>'; the display name is never
	 * stored. On false the cursor may already be past the display name, and decodeSIP then tries a
	 * bare addr-spec from there.
	 */
	private boolean checkNAME_ADDR() {

		tokenInit();
		if (checkDISPLAY_NAME())
			advance();
		if (checkINF()) {
			advance1();
			if (checkADDR_SPEC()) {
				advance();
				if (checkRAQUOT()) {
					advance1();
					return true;
				}
			}
		}
		return false;
	}

	// [0-9]+
	private boolean checkNUMS() {

		tokenInit();
		char c = _buff.charAt(_idx + 0);
		int i = 0;
		while (c >= '0' && c <= '9') {
			tokenAdd(c);
			i++;
			if (_idx + i >= _len)
				break;
			c = _buff.charAt(_idx + i);
		}

		return i > 0;
	}

	private boolean checkPTVIRG() {

		tokenInit();
		return current() == ';';
	}

	/**
	 * Accepts '0' or '1', optionally followed by '.' and digits; for "0.75;..." the token is
	 * "0.75".
	 */
	private boolean checkQVALUE() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == '0' || _buff.charAt(_idx + 0) == '1') {
			tokenAdd(_buff.charAt(_idx + 0));
			if (_idx + 1 >= _len)
				return true;

			if (_buff.charAt(_idx + 1) == '.') {
				tokenAdd(_buff.charAt(_idx + 1));
				int i = 2;
				do {
					if (_buff.charAt(_idx + i) < '0'
							|| _buff.charAt(_idx + i) > '9')
						break;
					tokenAdd(_buff.charAt(_idx + i));
					i++;
				} while (_idx + i < _len);
			}
			return true;
		}

		return false;
	}

	private boolean checkRAQUOT() {

		tokenInit();
		return current() == '>';
	}

	private boolean checkSTAR() {

		return current() == '*';
	}

	/**
	 * If the text after ';' is not "tag=", back1 puts the cursor back on the ';' so
	 * checkINURIPARAMETERS can read it.
	 */
	private boolean checkTAGPARAM() {

		tokenInit();
		if (checkPTVIRG()) {
			advance1();
			if (checkTAG()) {
				if (checkPASSWORD())
					return true;
				return false;
			}
			back1();
		}

		return false;
	}

	private boolean checkURL_PARAMETER() {

		if (checkMETHOD_PARAM())
			return true;

		if (checkMETHODS_PARAM())
			return true;

		return false;
	}

	private boolean checkURL_PARAMETERS() {
		if (checkPTVIRG()) {
			advance1();
			if (checkURL_PARAMETER())
				return true;

			back1();
		}

		return false;
	}

	/**
	 * Gives '\0' past the end, so the single-character checks fail at end of input instead of
	 * throwing.
	 */
	private char current() {
		if (_idx >= _len)
			return '\0';
		else
			return _buff.charAt(_idx);
	}

	private void error() {
	}

	private void tokenAdd(char c) {

		_TOKEN.append(c);
		_TOKENLEN++;
	}

	private void tokenInit() {
		_TOKENLEN = 0;
		try {
			_TOKEN.delete(0, _TOKEN.length());
		} catch (Exception e) {
		}
	}

	// checkACTION = "action="
	protected boolean checkACTION() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 'a') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == 'c') {

				tokenAdd(_buff.charAt(_idx + 0 + 1));
				if (_buff.charAt(_idx + 0 + 2) == 't') {

					tokenAdd(_buff.charAt(_idx + 0 + 2));
					if (_buff.charAt(_idx + 0 + 3) == 'i') {

						tokenAdd(_buff.charAt(_idx + 0 + 3));
						if (_buff.charAt(_idx + 0 + 4) == 'o') {

							tokenAdd(_buff.charAt(_idx + 0 + 4));
							if (_buff.charAt(_idx + 0 + 5) == 'n') {

								tokenAdd(_buff.charAt(_idx + 0 + 5));
								if (_buff.charAt(_idx + 0 + 6) == '=') {

									tokenAdd(_buff.charAt(_idx + 0 + 6));
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	// checkDISPLAY_NAME = ( "\"" [^"]* "\"" | USER )
	protected boolean checkDISPLAY_NAME() {

		tokenInit();
		char c = current();
		int i = 0;

		// For the input "Bob" <sip:b@h> (quotes included), advance1 moves _idx from 0 to 1 and the
		// loop stores Bob. The second advance1 moves _idx to 2, and the caller's advance() adds 3
		// to reach 5, then skips the space to land on '<' at 6. The loop has no end check, so an
		// unclosed quote throws.
		if (c == '"') {
			advance1();
			while (_buff.charAt(_idx + i) != '"') {
				tokenAdd(_buff.charAt(_idx + i));
				i++;
			}
			advance1();
			return true;
		}

		// An unquoted name must be followed by ' ', '@' or '<'; input that starts with '<' gives
		// an empty name and fails.
		if (checkUSER())
			return true;

		return false;
	}

	// checkEXPIRES = "expires="
	protected boolean checkEXPIRES() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 'e') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == 'x') {

				tokenAdd(_buff.charAt(_idx + 0 + 1));
				if (_buff.charAt(_idx + 0 + 2) == 'p') {

					tokenAdd(_buff.charAt(_idx + 0 + 2));
					if (_buff.charAt(_idx + 0 + 3) == 'i') {

						tokenAdd(_buff.charAt(_idx + 0 + 3));
						if (_buff.charAt(_idx + 0 + 4) == 'r') {

							tokenAdd(_buff.charAt(_idx + 0 + 4));
							if (_buff.charAt(_idx + 0 + 5) == 'e') {

								tokenAdd(_buff.charAt(_idx + 0 + 5));
								if (_buff.charAt(_idx + 0 + 6) == 's') {

									tokenAdd(_buff.charAt(_idx + 0 + 6));
									if (_buff.charAt(_idx + 0 + 7) == '=') {

										tokenAdd(_buff.charAt(_idx + 0 + 7));
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;

	}

	// host = host name | IPv4 address
	protected boolean checkHOST() {

		StringBuffer host = new StringBuffer();
		if (checkHOSTNAME(host)) {
			_hostN = host.toString();
			return true;
		} else if (checkIPV4ADDR(host)) {
			_IpAddr = host.toString();
			return true;
		}

		return false;
	}

	// HOST NAME [a-zA-Z0-9\-\.]+ with at least one character other than a digit or a dot
	protected boolean checkHOSTDNS() {

		tokenInit();
		char c = _buff.charAt(_idx + 0);
		int i = 0, trap = 0;
		while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '-' || c == '.') {
			if ((c < '0' || c > '9') && c != '.')
				trap = 1;
			tokenAdd(c);
			i++;
			if (_idx + i == _len)
				break;
			c = _buff.charAt(_idx + i);
		}

		if (i > 0 && trap == 1) {
			return true;
		}

		return false;
	}

	protected boolean checkHOSTNAME(StringBuffer host) {
		if (checkHOSTDNS()) {
			advance();
			host.append(_TOKEN);
			tokenInit();
			return true;
		}

		return false;
	}

	protected boolean checkHOSTPORT() {

		tokenInit();
		if (checkHOST()) {
			advance();
			// For "h:5060", the port digits stay in the token for parseInt and the cursor stays on
			// the first digit, so checkADDR_SPEC's next advance() steps over them. Digits too
			// large for int make parseInt throw, which ends decodeSIP.
			if (checkDOTDOT()) {
				advance1();
				if (checkPORT())
					_port = Integer.parseInt(_TOKEN.toString());
				else
					error();
			}
			return true;
		}

		return false;
	}

	// dotted numbers such as [0-9]+\.[0-9]+\.[0-9]+\.[0-9]+
	protected boolean checkIPV4ADDR(StringBuffer host) {

		boolean done = false, res = false;
		while (!done) {

			if (checkNUMS()) {
				advance();
				host.append(_TOKEN);
				tokenInit();
				if (checkDOT()) {
					advance1();
					host.append(_TOKEN);
					tokenInit();
					res = true;
				} else {
					done = true;
				}
			} else {
				done = true;
			}
		}

		return res;
	}

	// checkM2MPRIVATE = "m2mpr="
	protected boolean checkM2MPRIVATE() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 'm') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == '2') {

				tokenAdd(_buff.charAt(_idx + 0 + 1));
				if (_buff.charAt(_idx + 0 + 2) == 'm') {

					tokenAdd(_buff.charAt(_idx + 0 + 2));
					if (_buff.charAt(_idx + 0 + 3) == 'p') {

						tokenAdd(_buff.charAt(_idx + 0 + 3));
						if (_buff.charAt(_idx + 0 + 4) == 'r') {

							tokenAdd(_buff.charAt(_idx + 0 + 4));
							if (_buff.charAt(_idx + 0 + 5) == '=') {

								tokenAdd(_buff.charAt(_idx + 0 + 5));
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	// password [a-zA-Z0-9&=+\-$/.,]+
	protected boolean checkPASSWORD() {

		tokenInit();
		boolean res = false;
		int i = 0;
		while ((_buff.charAt(_idx + i) >= 'a' && _buff.charAt(_idx + i) <= 'z')
				|| (_buff.charAt(_idx + i) >= 'A' && _buff.charAt(_idx + i) <= 'Z')
				|| (_buff.charAt(_idx + i) >= '0' && _buff.charAt(_idx + i) <= '9')
				|| _buff.charAt(_idx + i) == '&' || _buff.charAt(_idx + i) == '='
				|| _buff.charAt(_idx + i) == '+'
				|| _buff.charAt(_idx + i) == '-'
				|| _buff.charAt(_idx + i) == '$'
				|| _buff.charAt(_idx + i) == '/'
				|| _buff.charAt(_idx + i) == '.'
				|| _buff.charAt(_idx + i) == ',') {

			tokenAdd(_buff.charAt(_idx + i));
			i++;
			if (_idx + i == _len)
				break;
		}

		if (i > 0) {
			res = true;
		}

		return res;
	}

	// [0-9]+
	protected boolean checkPORT() {

		tokenInit();
		if (checkNUMS())
			return true;

		return false;
	}

	// checkQ = "q="
	protected boolean checkQ() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 'q') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == '=') {
				tokenAdd(_buff.charAt(_idx + 0 + 1));
				return true;
			}
		}

		return false;

	}

	// SIP = "sip:"
	protected boolean checkSIP() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 's') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == 'i') {

				tokenAdd(_buff.charAt(_idx + 0 + 1));
				if (_buff.charAt(_idx + 0 + 2) == 'p') {

					tokenAdd(_buff.charAt(_idx + 0 + 2));
					if (_buff.charAt(_idx + 0 + 3) == ':') {

						tokenAdd(_buff.charAt(_idx + 0 + 3));
						return true;
					}
				}
			}
		}

		return false;

	}

	// checkTAG = "tag="
	protected boolean checkTAG() {

		tokenInit();
		if (_buff.charAt(_idx + 0) == 't') {

			tokenAdd(_buff.charAt(_idx + 0));
			if (_buff.charAt(_idx + 0 + 1) == 'a') {

				tokenAdd(_buff.charAt(_idx + 0 + 1));
				if (_buff.charAt(_idx + 0 + 2) == 'g') {

					tokenAdd(_buff.charAt(_idx + 0 + 2));
					if (_buff.charAt(_idx + 0 + 3) == '=') {

						tokenAdd(_buff.charAt(_idx + 0 + 3));
						return true;
					}
				}
			}
		}

		return false;
	}

	// checkUSER = ([a-zA-Z0-9#&*_\-!=+/$%,]+ ) followed by ' ', '@' or '<'
	protected boolean checkUSER() {

		tokenInit();
		char c = _buff.charAt(_idx + 0);
		int i = 0;

		while ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '#' || c == '&' || c == '*'
				|| c == '_' || c == '-' || c == '!' || c == '=' || c == '+'
				|| c == '/' || c == '$' || c == '%' || c == ',') {
			tokenAdd(c);
			i++;
			c = _buff.charAt(_idx + i);
		}
		if (c == ' ' || c == '@' || c == '<') {
			if (i > 0)
				return true;
		}

		return false;
	}

	// checkUSERINFO = <START> [a-zA-Z0-9#&*_\-!=+/$\%,]+ (:)[a-zA-Z0-9&=+\-$/.,]+
	protected boolean checkUSERINFO() {

		tokenInit();
		if (checkUSER()) {

			_name_addr = _TOKEN.toString();

			advance();
			if (checkDOTDOT()) {
				advance1();
				if (checkPASSWORD()) {
					return true;
				}
				error();
			}
			return true;
		}
		return false;
	}

	protected void decodeSIP(String s) {

		// Only the cursor and buffer are reset here; result fields keep values from an earlier
		// call unless this input sets them again.
		_idx = 0;
		_buff = new StringBuffer(s);
		_len = s.length();

		try {
			if (checkSTAR()) {
				checkEOL();
				return;
			}

			if (checkNAME_ADDR()) {
				advance();
			} else if (checkADDR_SPEC()) {
				advance();
			}

			// At most two ';' contact parameters are read; anything after them is ignored.
			if (checkSEMICOLON()) {
				advance1();
				if (checkCONTACT_PARAMS()) {
					advance();
					if (checkSEMICOLON()) {
						advance1();
						checkCONTACT_PARAMS();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	protected String getExpires() {
		return _expires;
	}

	protected String getHostN() {
		return _hostN;
	}

	protected String getInUriParameters() {
		return _inUriParameters;
	}

	protected String getIpAddr() {
		return _IpAddr;
	}

	protected String getNameAddr() {
		return _name_addr;
	}

	protected int getPort() {
		return _port;
	}

	protected String getPrivateData() {
		if (_m2mPrivateData != null)
			return _m2mPrivateData;
		else
			return null;
	}

	protected String getQ() {
		return _q;
	}

	protected String getTagParameter() {
		return _tagParam;
	}

	protected void setInUriParameters(String inUriParameters) {
		_inUriParameters = inUriParameters;
	}

	private String _name_addr = null, _IpAddr = null, _hostN = null,
			_expires = null, _inUriParameters = null, _tagParam = null,
			_m2mPrivateData = null, _q = null;
	private int _port = -1, _idx = 0, _len = 0, _TOKENLEN = 0;
	private StringBuffer _buff = null, _TOKEN = new StringBuffer();

}
