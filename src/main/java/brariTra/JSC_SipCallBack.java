/*
 * Declares one callback that passes a next-state code and two untyped objects.
 */
package brariTra;

public interface JSC_SipCallBack {
	void processClientCallBack(int nextState, Object callbackClass, Object callbackData);
}
