/*
 * Holds one text message with the remote alias, address and port given with it; the protected
 * constructor sets all four fields and the getters only read them.
 */
package brariTra;

public class JSC_SMS {
  String _text = null;
  String _remoteAlias = null;
  String _remoteAddress = null;
  int _remotePort = -1;

  protected JSC_SMS(String text, String ra, String raddr, int rp) {
    _text = text;
    _remoteAlias = ra;
    _remoteAddress = raddr;
    _remotePort = rp;
  }

  public String getRemoteAddress() {
    return _remoteAddress;
  }

  public String getRemoteAlias() {
    return _remoteAlias;
  }

  public int getRemotePort() {
    return _remotePort;
  }

  public String getText() {
    return _text;
  }
}
