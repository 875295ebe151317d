/*
 * Derives session keys from a master key and salt, then encrypts and authenticates packets that
 * carry a 12-byte header, using AES in counter mode and a 10-byte HMAC-SHA1 tag, and reverses that
 * on receipt. Callers set the master key and salt, call derivateKeys to fill the encryption,
 * authentication and salt keys, and only then call srtpEncrypt or srtpDecrypt. Each packet's
 * counter block mixes the header's sequence number and bytes 8 to 11 with a rollover count that
 * both directions share through _roc and _broc. Standalone Base64 helpers and a random key
 * allocator sit alongside.
 */
package brariTra;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSC_Aes
{
	/**
	 * Session encryption key size in bytes, also used as the 16-byte counter block length in prf.
	 */
	public static final int ENC_KEY_LEN = 16;
	public static final int AUTH_KEY_LENGTH = 20;
	/**
	 * Session salt size; a counter block takes 14 bytes from salt-derived data and its last 2 from
	 * a zero block counter.
	 */
	public static final int SALT_KEY_LENGTH = 14;
	public static final int RTP_HEADER_LENGTH = 12;

	private SecureRandom _sr = null;

	private byte[] _masterKey = null;
	private byte[] _masterSalt = null;
	private byte[] _encryptKey = null;
	private byte[] _authKey = null;
	private byte[] _saltKey = null;	
	/**
	 * Counts sequence-number wraps; written as 4 big-endian bytes into both the counter block and
	 * the tagged data.
	 */
	private int _roc = 0; 
	/**
	 * Set once a sequence number above 65520 is seen, so that the next one below 10 counts as a
	 * wrap.
	 */
	boolean _broc = false; 
	
	/**
	 * allocKey draws its bytes from this generator.
	 */
	protected JSC_Aes(SecureRandom sr)
	{
		_sr=sr;	
	}

	/**
	 * Returns the full 20-byte HMAC-SHA1 of the data, or null after printing the stack trace if
	 * key or Mac setup fails, for example on an empty key.
	 */
	private byte [] HMAC_SHA1(byte[] encryptionData, byte[] authKey) 
	{
		try 
		{
			SecretKeySpec signingKey = new SecretKeySpec(authKey, 0, authKey.length, "HmacSHA1");			
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			return mac.doFinal(encryptionData);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Counter mode with no padding, so the output is exactly as long as the input; the key must be
	 * 16, 24 or 32 bytes and the IV 16 bytes, otherwise null is returned.
	 */
	private byte[] aesDecrypt(byte[] encryptkey, byte[] caesIv, byte[] input)
	{				
		try
		{
			IvParameterSpec initVector = new IvParameterSpec(caesIv);
			SecretKeySpec skeyspec = new SecretKeySpec(encryptkey,"AES");
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeyspec, initVector);
			return cipher.doFinal(input);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same setup as aesDecrypt; in counter mode both directions XOR the input with the same
	 * keystream.
	 */
	private byte[] aesEncrypt(byte[] encryptkey, byte[] caesIv, byte[] input)
	{				
		try
		{
			IvParameterSpec initVector = new IvParameterSpec(caesIv);
			SecretKeySpec skeyspec = new SecretKeySpec(encryptkey,"AES");
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, skeyspec, initVector);
			return cipher.doFinal(input);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins buf1, where null counts as empty, with the first nlen2 bytes of buf2; an nlen2 of zero
	 * or less, such as the -1 callers pass, takes all of buf2.
	 */
	private byte[] concat(byte[] buf1, byte[] buf2 , int nlen2) 
	{
		int nlen1 = (buf1!=null)?buf1.length:0;
		nlen2 = (buf2!=null)? ((nlen2>0)?nlen2:buf2.length):0;
		int ntotal = nlen1+nlen2;
		byte [] buf = new byte[ntotal];
		
		if (buf1!=null)
			System.arraycopy(buf1, 0, buf, 0, nlen1);
			
		System.arraycopy(buf2, 0, buf, nlen1, nlen2);
		
		return buf;
	}
	
	/**
	 * Drops everything from the first '=', maps each character to its 6-bit value and packs the
	 * values into bytes; the buffer holds one byte per character and is trimmed to the bytes
	 * completed. For example "TWFu" gives values 19, 22, 5, 46 and decodes to bytes 77, 97, 110.
	 */
	public static byte[] decodeFromBase64(String data) 
	{
	    int padIndex = data.indexOf('=');	    	    
	    if(padIndex != -1) {
	    	data = data.substring(0, padIndex);
	    }	 
	    int nLen = data.length(); 
	    byte[] bytes = data.getBytes();
	    byte[] output = new byte[nLen];
	    int outIndex = 0;
	    int bitOffset = 0;
	    
	    for(int i = 0; i < nLen; i++)
	    {	
	        int code = bytes[i];	        
	        if(code >= 65 && code <= 90){
	            code -= 65;
	        } else
	        if(code >= 97 && code <= 122){
	            code -= 97;
	            code += 26;
	        } else
	        if(code >= 48 && code <= 57){
	            code -= 48;
	            code += 52;
	        } else
	        if(code == 43){
	            code = 62;
	        } else 
	        if(code == 47){
	            code = 63;
	        } 	
	        
	        // bitOffset counts the bits already filled in output[outIndex]. It cycles 0, 6, 4, 2,
	        // so every 4 characters give 3 bytes.
	        if(bitOffset == 0)
	            output[outIndex] = 0;	        
	        if(bitOffset < 2) {	        	
	            output[outIndex] |= code << 2 - bitOffset;	           
	            bitOffset += 6;
	            if(bitOffset == 8){
	                outIndex++;
	                bitOffset = 0;
	            }
	        } else {
	            // bits of the current value that spill into the next byte
	            bitOffset = 6 - (8 - bitOffset);
	            
		        // For W after T in that example bitOffset becomes 4: 22 >> 4 = 1 completes byte
		        // 77, and 22 << 4 & 255 = 96 starts the next byte.
		        output[outIndex] |= code >> bitOffset & 255 ;
		        outIndex++;	         
		        
		        output[outIndex] = 0;
		        output[outIndex] |= code<<8-bitOffset&255;		      		        
	        }  
	    }
	    
	    // An incomplete trailing byte is dropped, so "TWE" yields only 77 and 97.
	    output = Arrays.copyOfRange(output, 0, outIndex);
	    return output;
	}
	
	/**
	 * Reads the input 6 bits at a time, high bits first, maps each group to the standard alphabet
	 * and pads with '=' to a multiple of 4 characters; bytes 77, 97, 110 give "TWFu", and the
	 * single byte 77 gives "TQ==".
	 */
	public static String encodeToBase64(byte[] inData) 
	{	 
	    // Room for the encoded characters, padded to a multiple of 4, plus the terminator slot.
	    char[] output = new char[(inData.length + 2) / 3 * 4 + 1];
	    int lencodeLen = inData.length * 4 / 3;
	    // The zero-padded copy has at least one byte past the input, so a group straddling the
	    // last real byte reads zeros rather than running off the end; len*4/3 exceeds len from
	    // length 3 on, and shorter inputs get 4.
	    byte[] inDataZerPadded = new byte [ lencodeLen < 4 ? 4 : lencodeLen ]; 	  	    
	    System.arraycopy(inData, 0, inDataZerPadded, 0, inData.length);
	    
	    int nBufFill = 0;
	    int nBitIdx = 0;
	    int outIndex = 0;
	    int outLength;
	    	    
	    while (nBufFill < inData.length)
	    {
		    // Step 1 extract the current value to be encoded 
	    	int code = 0;
	    	// Group fits in the current byte: nBitIdx 0 takes the top 6 bits and 2 takes the low
	    	// 6; the byte is finished only in the second case.
	    	if (nBitIdx <= 2)
	    	{
	    		code = (inDataZerPadded[nBufFill] >> (2 - nBitIdx) & 63);
	    		nBitIdx += 6;
	    		if (nBitIdx > 7){
	    			nBufFill++;	    			
	    			nBitIdx = 0;
	    		}
	    	}
	    	else
	    	{	  
	    		int nTmpBitIdx = nBitIdx;
	    		// Group straddles two bytes: the low 8-nBitIdx bits of this byte move to the top
	    		// of the group, and & 63 also drops the sign bits of a negative byte.
	    		int val = inDataZerPadded[nBufFill] << (nTmpBitIdx - 2) & 63; 
	    		nBufFill++;
	    		// The next byte is shifted right once and masked to 127 so a negative value brings
	    		// in no sign bits, then shifted to keep its top nBitIdx-2 bits; with 77 then 97 at
	    		// nBitIdx 6 this gives 16 | (48 >> 3) = 22.
	    		code = (val | (inDataZerPadded[nBufFill] >> 1 & 127) >> 8 - nBitIdx + 2 - 1);
	    		nBitIdx = nTmpBitIdx - 2;
	    	}
	        	    
	        // Step 2 encode the current value as a Base64 character
	        
	        if(code >= 0 && code <= 25){
	            code += 65;
	        } else
	        if(code >= 26 && code <= 51){
	            code += 97;
	            code -= 26;
	        } else
	        if(code >= 52 && code <= 61){
	            code += 48;
	            code -= 52;
	        } else
	        if(code == 62){
	            code = 43;
	        } else 
	        if(code == 63){
	            code = 47;	            
	        } 	    
	        
	        output[outIndex++] = (char)code;	        		       		   	             
	    }	    
	    // One leftover byte gives 2 characters and two give 3, leaving outIndex at 2 or 3 modulo
	    // 4, which take two or one '='.
	    int padLen = 4 - outIndex % 4;
	    if(padLen == 4)
	        padLen = 0;
	    for(int i = 0; i < padLen; i++)
	        output[outIndex + i] = '=';	

	    output[outLength = outIndex + padLen] = '\0';
	    
	    return new String(Arrays.copyOfRange(output, 0, outLength));
	}
	
	protected byte[] allocKey(int nlen) 
	{	
		byte[] key = new byte[nlen];
		_sr.nextBytes(key);
		return key;	
	}

	/**
	 * Builds each 16-byte input from the master salt with its last 7 bytes XORed with keyId, whose
	 * first byte is the label and the rest zero, and runs prf on it: label 0 gives the 16-byte
	 * encryption key, 1 the 20-byte authentication key, 2 the 14-byte salt key. With a 14-byte
	 * salt only byte 7 changes, e.g. for label 1 x[7] = salt[7] ^ 1, and x[14] and x[15] stay 0.
	 * Needs setMasterKey and setMasterSalt first, and a salt of at most 16 bytes since x holds 16.
	 */
	public void derivateKeys() 
	{
	
		byte[] keyId = new byte[7];
	    byte[] x;
	    byte label = 0;
	    keyId[0] = label;
	    x = new byte[16];
	    byte r;
	    
	    for(int ls = 0; ls < _masterSalt.length; ls++)
	    {
	        if(ls < _masterSalt.length - 7)
	            x[ls] = _masterSalt[ls];	     
	        else
	        {
		        r = (byte)(_masterSalt[ls]&0xff);		        
		        byte tstVal = keyId[ls - _masterSalt.length + 7];
		        r = (byte)(r ^ tstVal&0xff);	
		        x[ls] = r;
	        }
	   }    
	    
	    _encryptKey = prf(x, _masterKey, ENC_KEY_LEN);	    
	    label = 1;
	    keyId[0] = label;	    
	    x = new byte[16];
	    for(int ls = 0; ls < _masterSalt.length; ls++)
	    {
	        if(ls < _masterSalt.length - 7)
	            x[ls] = _masterSalt[ls];	     
	        else{
	        	r = (byte)(_masterSalt[ls]&0xff);    		        
		        byte tstVal = keyId[ls - _masterSalt.length + 7];
		        r = (byte)(r ^ tstVal&0xff);	
		        x[ls] = r;
	        }
	   }   
	    
	    _authKey = prf(x, _masterKey, AUTH_KEY_LENGTH);
	    
	   
	    label = 2;
	    keyId[0] = label;	    
	    x = new byte[16];
	    for(int ls = 0; ls < _masterSalt.length; ls++)
	    {
	        if(ls < _masterSalt.length - 7)
	            x[ls] = _masterSalt[ls];	     
	        else{
	        	r = (byte)(_masterSalt[ls]&0xff);    		        
		        byte tstVal = keyId[ls - _masterSalt.length + 7];
		        r = (byte)(r ^ tstVal&0xff);	
		        x[ls] = r;
	        }
	   }  
	    _saltKey = prf(x, _masterKey, SALT_KEY_LENGTH);
	    
	}
	
	protected byte[] getAuthKey()
	{
		return _authKey;
	}
	
	protected byte[] getEncryptKey() 
	{
		return _encryptKey;
	}	
	
	protected byte[] getMasterKey()
	{
		return _masterKey;
	}

	protected byte[] getMasterSalt() 
	{
		return _masterSalt;
	}	

	protected byte[] getSaltKey()
	{
		return _saltKey;
	}
	
	/**
	 * Returns the first size bytes of AES-CTR keystream under key by encrypting size zero bytes,
	 * starting from a counter block of x's first 14 bytes and a 2-byte zero counter; x must hold
	 * at least 14 bytes, and the result is null if cipher setup fails.
	 */
	public byte[] prf(byte[] x, byte[] key, int size) 
	{
		byte[] output;
		
		try
		{		
			byte[] input = new byte[size];
			for (int i = 0; i < size; i++)
				input[i] = 0;
			byte[] ivs = new byte[ENC_KEY_LEN];
			System.arraycopy(x, 0, ivs, 0, SALT_KEY_LENGTH);			
			// Block index 0, written big-endian into the last two bytes of the counter block.
			int b = 0;			
			ivs[SALT_KEY_LENGTH] = (byte)((b >> 8)&0xFF);	
			ivs[SALT_KEY_LENGTH+1] = (byte)(b&0xFF);	
			output = aesEncrypt(key, ivs, input);
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
			output = null;
		}
			
		if (output!=null && output.length>size)	
			output = Arrays.copyOfRange(output, 0, size);	
		
	    return output;
	}
	
	protected void setMasterKey(byte[] masterKey)
	{
		_masterKey=masterKey;
	}

	protected void setMasterSalt(byte[] masterSalt) 
	{
		_masterSalt = masterSalt;
	}
	
	/**
	 * Returns the 12-byte header followed by the decrypted payload, with the 10-byte tag removed,
	 * or null for a null input, a packet under 22 bytes, a tag mismatch or a cipher failure. The
	 * tag is checked, using the rollover count this packet implies, before anything is decrypted.
	 */
	public byte[] srtpDecrypt(byte[] prtp) 
	{ 
	    byte[] prtpD = null; 
	    
		if (prtp!=null)
		{			
			if (prtp.length<RTP_HEADER_LENGTH+10)
				return null;

			// Sequence number is header bytes 2 and 3, big-endian; the mask keeps it in 0..65535
			// when byte 2 is negative.
			int nsq =prtp[2]<<8|(prtp[3]&0xff);
			nsq = nsq & 0xffff; 			

			// Rollover state is shared with srtpEncrypt. A sequence number above 65520 arms _broc,
			// and the next one below 10 clears it and bumps _roc. For example, 65530 then 3 moves
			// _roc from 0 to 1. A packet whose tag fails leaves both as they were.
			int roc0 = _roc;
			boolean broc0 = _broc;
			if(_broc == false) {	
		         if(nsq > 65520)       			
		        	 _broc = true;			    
			}
			 
			if(_broc != false) {
		         if(nsq < 10)
		         {	
		        	 _broc = false;
		        	 _roc++;					
		         }	 
			 }

			// Header bytes 8 to 11 feed the counter block.
			byte [] ssrc = Arrays.copyOfRange(prtp, 8, 12);
			byte[] roc = ByteBuffer.allocate(4).putInt(_roc).array();

			// check the 10 byte authentication tag before decrypting
			byte[] authData = concat(Arrays.copyOfRange(prtp, 0, prtp.length-10), roc, -1);
			// Tag is the first 10 bytes of HMAC-SHA1 over header and ciphertext followed by the
			// 4-byte big-endian rollover count, the same data srtpEncrypt tags.
			byte [] finMac = Arrays.copyOfRange(HMAC_SHA1(authData, _authKey), 0, 10);
			byte [] realMac = Arrays.copyOfRange(prtp, prtp.length-10, prtp.length);
			if(Arrays.equals(realMac, finMac) == false) {
				_roc = roc0;
				_broc = broc0;
				return null;
			}

			// Counter block: 4 zero bytes, header bytes 8 to 11, rollover count and sequence
			// number, XORed with the 14-byte salt key and then followed by 2 zero bytes to make
			// 16.
			byte[] iv = new byte[SALT_KEY_LENGTH];
			for (int i=0; i<iv.length; i++)
				iv[i] = 0;
			System.arraycopy(ssrc, 0, iv, 4, 4);				
			System.arraycopy(roc, 0, iv, 8, 4);
			byte [] nsqBytes = new byte[2];
			nsqBytes[0]  =(byte)((nsq>>8)&0xff);
			nsqBytes[1]  =(byte)(nsq &0xff);
			System.arraycopy(nsqBytes, 0, iv, 12, 2);
			
			for (int i=0; i<iv.length; i++)
			{
				iv[i] = (byte)(iv[i]^_saltKey[i]);
			}

			byte[] iv2 = new byte[2];
			for (int i=0; i<iv2.length; i++)
				iv2[i] = 0;
			iv = concat(iv, iv2, -1);
							
			// Payload lies between the header and the trailing tag and may be empty.
			byte[] crypt = Arrays.copyOfRange(prtp, RTP_HEADER_LENGTH, prtp.length-10);
			prtpD =  aesDecrypt( _encryptKey, iv, crypt);  
			
			// On success the original header is put back in front of the plaintext.
			if (prtpD!=null)				
				prtpD = concat(Arrays.copyOfRange(prtp, 0, RTP_HEADER_LENGTH), prtpD, -1);				
		}	
		
	    return prtpD;
	}
	
	
	/**
	 * Returns header, ciphertext of everything after the header, then a 10-byte tag; null for a
	 * null or under-12-byte input or when AES or HMAC fails. The shared rollover state is updated
	 * first, so with sequence 65525 then 2 the second packet already uses the raised count in its
	 * counter block and tag.
	 */
	public byte[] srtpEncrypt(byte[] prtp)
	{ 
	    byte[] cipherText = null;	    
	    byte[] prtpE = null;	    
		
		if (prtp!=null)
		{
			if (prtp.length>=RTP_HEADER_LENGTH)
			{
				int nsq = 0;		  							 
				nsq = (prtp[2]<<8)|(prtp[3]&0xff);
				nsq = nsq & 0xffff; 			
				 
				if(_broc == false) {	
			         if(nsq > 65520)       			
			        	 _broc = true;			    
				}
				 
				if(_broc != false) {
			         if(nsq < 10)
			         {	
			        	 _broc = false;
			        	 _roc++;					
			         }	 
				 }
				 
				byte[] ssrc = Arrays.copyOfRange(prtp, 8, 12);
				// Same counter block layout as srtpDecrypt builds, so the receiver rebuilds it
				// from the header and its own rollover count.
				byte[] iv = new byte[SALT_KEY_LENGTH];
				for (int i=0; i<iv.length; i++)
					iv[i] = 0;
				System.arraycopy(ssrc, 0, iv, 4, 4);				
				byte[] roc = ByteBuffer.allocate(4).putInt(_roc).array();
				System.arraycopy(roc, 0, iv, 8, 4);
				byte [] nsqBytes = new byte[2];
				nsqBytes[0]  =(byte)((nsq>>8)&0xff);
				nsqBytes[1]  =(byte)(nsq &0xff);
				System.arraycopy(nsqBytes, 0, iv, 12, 2);				
				
				for (int i=0; i<iv.length; i++)
				{
					iv[i] = (byte)(iv[i]^_saltKey[i]);
				}

				byte[] iv2 = new byte[2];
				for (int i=0; i<iv2.length; i++)
					iv2[i] = 0;
				iv = concat(iv, iv2, -1);
								
				byte[] plain = Arrays.copyOfRange(prtp, RTP_HEADER_LENGTH, prtp.length);
				cipherText = aesEncrypt(_encryptKey, iv, plain); 		 		
			}
		}		
		
		if (cipherText!=null)
		{			
			// Authenticated data is header, ciphertext, then the rollover count in the last 4
			// bytes.
			byte[] authData = new byte[cipherText.length+RTP_HEADER_LENGTH+4];
			System.arraycopy(prtp, 0, authData, 0, RTP_HEADER_LENGTH);
			System.arraycopy(cipherText, 0, authData, RTP_HEADER_LENGTH, cipherText.length);
		
			byte[] rocBytes = ByteBuffer.allocate(4).putInt(_roc).array();
			System.arraycopy(rocBytes, 0, authData, authData.length-rocBytes.length, rocBytes.length);
			
			byte[] hmac = HMAC_SHA1(authData, _authKey);

			if (hmac!=null)
			{
				// Only the first 10 of the 20 HMAC bytes are kept.
				byte[] tag = Arrays.copyOfRange(hmac, 0 , 10);
				prtpE = concat(cipherText, tag, -1);
				prtpE = concat(Arrays.copyOfRange(prtp, 0, RTP_HEADER_LENGTH), prtpE, -1); 	
			}
		}
		
	    return prtpE;
	}
}
