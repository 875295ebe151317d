/*
 * Holds a fixed table of four DLSlic entries, built once by a static initializer when the class
 * loads.
 */
package brariTra;

class DLS
{
	final static DLSlic DLSproc[] = new DLSlic[4]; 		
	static {		
			DLSproc[0] = new DLSlic("4523686","MB1,7847437695-1A","DE" ,null);     
			DLSproc[1] = new DLSlic("4977961","K35,A-Z1+668E=256","DE",null);		
			DLSproc[2] = new DLSlic("4156009","JUUU+SZ,4566-3642","DE", null);	
			DLSproc[3] = new DLSlic("4063345","A9XXXD-4JKKAZBE3A","DE", null);		
	}  	
		
}
