// Stand-in for Puree's PureeLog (Puree, the log pipeline library, is not served): the mark of a
// log class that Puree routes to its registered outputs.
package com.cookpad.puree;

public interface PureeLog {
}
