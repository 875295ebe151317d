package brariTra;

public class JSC_DiscoverEntry
{
    private String _alias    = null;
    private String _address  = null;
    private int    _port     = -1;
    private String _display  = null;
    
    public JSC_DiscoverEntry( String alias, String address, int port, String display )
    {
        _alias   = alias;
        _address = address;
        _port    = port;
        _display = display;
    }
    
    public String getAddress() {  return _address; }
    
    public String getAlias()   {  return _alias; }
    
    public String getDisplay() { return _display; }
    
    public int    getPort()    {  return _port; }
    
    public String getUri()     {  return ( _alias + "@" + _address + ":" + _port ); }
}
