package calrilio.g729a;

/**
 * This class is for accessing the g729a-full native library, to use 
 * the G729A codec.<br>
 * <br> 
 */
public final class G729A {
	/**
	 * Stays false if the static block fails to load the library.
	 */
	private static boolean _libFound = false;
	
	
	/** Static constructor to load library */
	static {
		/* ==================================== */
		/* Load the native G729A library        */
		/* ==================================== */
		try {            
			// The name maps to a platform file, such as libg729a-full.so or g729a-full.dll,
			// searched on java.library.path.
			System.loadLibrary( "g729a-full" );  			
			_libFound= true;
		}
		catch (UnsatisfiedLinkError e) {
			// Only a missing library is caught. Other errors, such as SecurityException, propagate
			// and fail class initialization.
			_libFound= false;
		}
	}

	
	/**
	 * Test if we found library.<br>
	 * 
	 * @return true if found
	 */
	public static boolean isLibFound() {
		// Callers should check this before any native method, which otherwise throws
		// UnsatisfiedLinkError.
		return _libFound;
	}
	

    /* ***********************************************************************************************************************************************/
    /* * NATIVE METHODS * ***************************************************************************************************************************/
    /* ***********************************************************************************************************************************************/

	/** Init the G729A encoder.<br>
	 * @param h handle table
	 * @return the exit code
	 */
	public native int EIFg729ainit(int[] h);

	
	/** Encode a PCM buffer using G729A.<br>
	 * @param h handle table
	 * @param datain table with the buffer to encode
	 * @param dataout table with the encoded buffer
	 * @return the exit code
	 */
	public native int EIFg729aencode(int[] h, byte[] datain, byte[] dataout);

	/** Query the block size of g729a encoding.<br>
	 * @return the block size
	 */
	public native int EIFg729aqueryBlockSize();

	/** Init the G729A decoder.<br>
	 * @param h handle table
	 * @return the exit code
	 */
	public native int DIFg729ainit(int[] h);

	/** Decode a G729A buffer.<br>
	 * @param h handle table
	 * @param datain table with the buffer to decode
	 * @param dataout table with the decoded buffer
	 * @param nbrbytes number of bytes
	 * @return the exit code
	 */
	public native int DIFg729adecode(int[] h, byte[] datain, byte[] dataout, int nbrbytes);

	/** Query the block size of g729a decoding.<br>
	 * @return the block size
	 */
	public native int DIFg729aqueryBlockSize();

}
