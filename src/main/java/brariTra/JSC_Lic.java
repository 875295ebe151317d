/*
 * Checks a license key against this machine and a user name, and records the outcome for later
 * reads through the getters. A check gets candidate hardware codes from loadMacAddresses. For each
 * code it hashes combinations of code, user name, a fixed string and a month and year with MD5,
 * then compares the upper-case hex digest with the key. Key kinds are tried in turn: dated per
 * machine, unlimited per machine, dated floating and unlimited floating. The first match ends the
 * search, granting the license if its date has not passed and refusing it otherwise.
 */
package brariTra;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class JSC_Lic
{
	private boolean _granted=false;
	private String _expiryDate=null;
	private String _licType=null;
	private boolean _isFloat=false;
	private String _matchesMacAddress=null;
	private String _icode=null;
	
	public JSC_Lic(JSC_Main main)
	{
	}

	/**
	 * Turns each byte into two upper-case hex digits, shifting negative bytes by 256 to their
	 * unsigned value first; for example {0x0A, (byte)0xFF} gives "0AFF".
	 */
	protected static String bytesToHexString(byte[] bytes) 
	{
		StringBuffer stringBuffer = new StringBuffer("");
		for (int i = 0; i < bytes.length; i++) 
		{
			int val = bytes[i];
			if (val < 0)
			{
				val += 256;
			}
			String hexStr = Integer.toHexString(val);
			if (hexStr.length() == 1) 
			{
				hexStr = "0" + hexStr;
			}
			stringBuffer.append(hexStr.toUpperCase());
		}
		return new String(stringBuffer);
	}
	
	//---------------------------------------------------------------------------------------------------------
	private final boolean checkLicFactoryStr(String userInfo, String username, String key, String iface)
	{
		// Returns true and grants the license when key matches a candidate code with a date not
		// yet passed. Dated kinds try every month from 1/2002 to 12/2050, which is 588 hashes per
		// candidate for each dated kind.
		Vector<String> macAddrs;
		StringBuffer stringBuffer = new StringBuffer("");
		// Characters appended here and after the lookup below form one fixed string, unchangedStr,
		// which is part of every hashed input.
		stringBuffer = stringBuffer.append('c');
		stringBuffer = stringBuffer.append('l');
		stringBuffer = stringBuffer.append('i');
		stringBuffer = stringBuffer.append('o');
		
		macAddrs = loadMacAddresses(iface);
		// With no candidate codes no key can match, so the check refuses at once.
		if (macAddrs==null) return false;
		if (macAddrs.size() == 0) return false;
		
		stringBuffer = stringBuffer.append('1');
		stringBuffer = stringBuffer.append('8');
		stringBuffer = stringBuffer.append('r');
		stringBuffer = stringBuffer.append('s');
		stringBuffer = stringBuffer.append('i');
		String unchangedStr = new String(stringBuffer);

		boolean trouve=false;
		boolean ok=false;
		int annee, mois;
		
		
		Calendar today = Calendar.getInstance();
		
		for (int i=0; i<macAddrs.size(); i++)     	// macAddrs contains the candidate mac addresses
		{
			String macAddr = macAddrs.elementAt(i);
			
			annee = 2002;
			mois = 0;
			trouve = false;

			// MAC ADDRESS DATED KEY investigation..................................
			for(annee = 2002; annee <= 2050 && !trouve; annee++)
			{
				for(mois = 1; mois <= 12 && !trouve; mois++)
				{
					// The input is code, user name, fixed string, month and year with no
					// separators; for example, month 3 of 2030 makes the input end in "32030".
					byte[] cryptbytes = encrypt(macAddr + username + unchangedStr + Long.toString(mois) + Long.toString(annee));
					String conversion = bytesToHexString(cryptbytes);
					if(conversion.equals(key))
					{
						trouve=true;
						break;
					}
				}
				// The inner break skips both loop increments, so annee and mois keep the matching
				// values for the expiry check below.
				if (trouve) break;
			}
			
			// UNLIMITED KEY investigation..........................................
			if (!trouve)
			{
				// Unlimited keys use the sentinel month 99 and year 9999, which the expiry logic
				// below treats as never ending.
				annee=9999;
				mois=99;
				byte[] cryptbytes = encrypt(macAddr + username + unchangedStr + Long.toString(99) + Long.toString(9999));
				String conversion = bytesToHexString(cryptbytes);
				if(conversion.equals(key))
				{
					_licType="unlimited";
					trouve=true;
				}
			}
			
			// MULTILICENSE FLOATING KEY investigation..............................
			if (!trouve)
			{
				// Floating keys hash a fixed code in place of the machine code and add userInfo
				// before the user name.
				macAddr = "BBO,03";
				for(annee = 2002; annee <= 2050 && !trouve; annee++)
				{
					for(mois = 1; mois <= 12 && !trouve; mois++)
					{
						byte[] cryptbytes = encrypt(macAddr + userInfo + username + unchangedStr + Long.toString(mois) + Long.toString(annee));
						String conversion = bytesToHexString(cryptbytes);
						if(conversion.equals(key))
						{
							_isFloat=true;
							trouve=true;
							break;
						}
					}
					if (trouve) break;
				}
			}
			
			// MULTILICENSE UNLIMITED KEY investigation..............................
			if (!trouve)
			{
				macAddr = "BBO,03";
				annee=9999;
				mois=99;
				byte[] cryptbytes = encrypt(macAddr + userInfo + username + unchangedStr + Long.toString(99) + Long.toString(9999));
				String conversion = bytesToHexString(cryptbytes);
				if(conversion.equals(key))
				{
					System.out.println("UNLIMITED LICENCE");
					_licType="unlimited";
					_isFloat=true;
					trouve=true;
				}
			}

			if (trouve)
			{
				// The matched code is stored only if none is stored yet; for unlimited matches
				// (month 99, year 9999) the first candidate code is stored, whatever code matched.
				if (_matchesMacAddress==null)
				{
					_matchesMacAddress=macAddr;
					if ((mois==99) && (annee==9999)) _matchesMacAddress=macAddrs.elementAt(0);
				}
				int moisactuel = today.get(Calendar.MONTH)+1;
				int anneeactuelle = today.get(Calendar.YEAR);
					
				// Example: a key for 6/2030 checked during 2025 is granted with expiry "6/2030";
				// checked in 6/2030 it is still granted, but in 7/2030 it is refused.
				if(anneeactuelle < annee)
				{
					String expiry;
					// For unlimited keys _licType keeps the "unlimited" value set when the key
					// matched.
					if (mois!=99)
					{
						_licType="License valid until :"+mois+"/"+annee;
						expiry=mois+"/"+annee;
					}
					else
					{
						expiry="unlimited";
					}
					_expiryDate = expiry;
					ok=true;
					_granted=true;
					break;
				}
				
				else if (anneeactuelle == annee)
				{
					if(moisactuel <= mois)
					{
						String expiry;
						if (mois!=99)
						{
							_licType="Licence valid until :"+mois+"/"+annee;
							expiry=mois+"/"+annee;
						}
						else
						{
							expiry="unlimited";
						}
						_expiryDate = expiry;
						ok = true;
						_granted=true;
						break;
					}
					else 
					{
						System.out.println("checkLic: License is no more available");
						ok = false;
						break;
					}
				}													
				
				else if (anneeactuelle > annee)
				{
					System.out.println("checkLic: License is no more available");
					ok = false;
					break;
				}
			}
		}
		// A refused or unmatched check leaves _granted false.
		_granted=ok;
		return ok;
	}
	
	private byte[] encrypt(String message)
	{
		// Returns the 16-byte MD5 digest of the message's bytes in the platform default charset,
		// which bytesToHexString turns into 32 hex characters.
		MessageDigest algorithm = null;
		try
		{
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(message.getBytes());
		}
		catch (Exception e){}
		byte[] dataBytes = algorithm.digest();
		return dataBytes;
	}

	
	private Vector<String> loadMacAddresses(String iface)
	{
		// Builds the candidate codes. An "ICODE=" value gives the one code paired with that icode
		// in DLS.DLSproc, an interface name gives that interface's hardware address, and null
		// gives the hardware address of every interface that has one. Addresses are written as six
		// upper-case hex pairs separated by colons.
		Vector<String> macAddrs = new Vector<String>();
		if (iface!=null)
		{
			if (iface.startsWith("ICODE="))		// we test all known ICODES to find a match from the configuration one
			{
				String icode = iface.substring(6);
				for (int i=0;i<DLS.DLSproc.length;i++)
				{
					// The scan returns null at the first entry whose _ccode is null, so later
					// entries are never compared.
					if (DLS.DLSproc[i]._ccode == null) return null;
					if (icode.compareTo(DLS.DLSproc[i]._icode)==0)	// we found the matching icode, its code is used as mac address
					{
						// The matched icode is kept for getIcode.
						_icode=icode;
						macAddrs.addElement(DLS.DLSproc[i]._ccode);
						return macAddrs;
					}
				}
				return null;
			}
			else
			{
				try
				{
					NetworkInterface nif = NetworkInterface.getByName(iface);
					byte[] mac = nif.getHardwareAddress();
					// An interface without a hardware address leaves the list empty, while an
					// unknown name or a failed lookup returns null; the caller refuses in both
					// cases.
					if (mac!=null)
					{
						macAddrs.addElement(String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
						return macAddrs;
					}
				}
				catch(Exception e)
				{
					return null;
				}
			}
		}
		else
		{
			try
			{
				// If listing the interfaces throws, the list built so far is returned, possibly
				// empty.
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (Iterator<NetworkInterface> iterator = interfaces.iterator(); iterator.hasNext();) 
				{
					NetworkInterface nif = iterator.next();
					byte[] mac = nif.getHardwareAddress();
					if (mac!=null)
					{
						String s = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
						if (s!=null) macAddrs.addElement(s);
					}
				}
				return macAddrs;
			}
			catch(Exception e){}
		}
		return macAddrs;		
	}


	//---------------------------------------------------------------------------------------------------------
	protected boolean checkLicStr(String userInfo, String username, String key)
	{
		// Without an interface name, the hardware address of every interface is a candidate.
		return checkLicFactoryStr(userInfo, username, key, null);
	}


	//---------------------------------------------------------------------------------------------------------
	protected boolean checkLicStr(String userInfo, String username, String key, String iface)
	{
		return checkLicFactoryStr(userInfo, username, key, iface);
	}


	//---------------------------------------------------------------------------------------------------------
	protected String getExpiryDate()
	{
		return _expiryDate;
	}
	
	//---------------------------------------------------------------------------------------------------------
	protected String getIcode()
	{
		return _icode;
	}
	
	//---------------------------------------------------------------------------------------------------------
	protected String getLicType()
	{
		return _licType;
	}

	//---------------------------------------------------------------------------------------------------------
	protected boolean isFloat()
	{
		return _isFloat;
	}

	//---------------------------------------------------------------------------------------------------------
	protected boolean isGranted()
	{
		return _granted;
	}
}
