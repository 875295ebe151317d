/*
 * Callback through which the session reports media, DTMF, RTCP and log events.
 */
package ixroNo;

public interface JRC_RtpCallBack {
	public void processRtpCallBack(int event, Object reference, Object obj1,
			Object obj2, Object obj3);
}
