// Stand-in for Puree's PureeBufferedOutput (Puree is not served): the base of outputs that send
// logs in batches. No output here uses it; it is the declared base of the project's AnalyticsSink.
package com.cookpad.puree.outputs;

public abstract class PureeBufferedOutput extends PureeOutput {
}
