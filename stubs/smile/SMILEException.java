/* Replaces the native network library's class (not served); written from this project's callers. */
package smile;
public class SMILEException extends RuntimeException { public SMILEException(String m){super(m);} }
