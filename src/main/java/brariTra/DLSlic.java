/*
 * Plain holder of code strings, filled from constructor arguments and read directly through
 * package-private fields.
 */
package brariTra;

class DLSlic
{
		
	String _icode = null;		
	String _ccode = null;		
	String _comment = null;
	String _macAddrPrefix = null;
		
	public DLSlic(String icode, String ccode, String comment, String macAddrPrefix) {
		_icode = icode;
		_ccode = ccode;
		_macAddrPrefix = macAddrPrefix;	
	}
}
