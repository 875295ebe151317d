package brariTra;

/**
 * Fires processTimer once after _delay times _factorDelay ms, so 500 and 60 give 30 s. A count of
 * 0 fires at once.
 */
public class JSC_Timer extends Thread {

    private String _event = null;
    private int _delay = 0;
    private int _factorDelay = 0;
    private Object _data = null;
    private boolean _actived = false;
    private JSC_Main _main;

    protected JSC_Timer(JSC_Main oCaller, String event, Object data, int delay, int cntdelay) {

        _main = oCaller;
        _event = event;
        _data = data;
        _delay = delay;
        _factorDelay = cntdelay;
    }

    @Override
    public void run() {

        _actived = true;
        try{
            // _factorDelay = multiplier: allows to get long delay with decent intermediate tick
            for (int i = 0; i< _factorDelay; i++) {

                Thread.sleep(_delay);           // delay per tick
                if (!_actived) return;          // if timer stopped let's quit prematurely
            }

            _main.processTimer(_event, _data);

        } catch (Exception ee){}
    }

    /**
     * Takes effect at the next tick, up to _delay ms later, and a stopped timer never fires.
     */
    protected void stopIt() {
        _actived = false;
    }
}
