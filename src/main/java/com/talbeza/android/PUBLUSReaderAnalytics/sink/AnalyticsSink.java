/*
 * Abstract base for buffered Puree outputs; it declares no members of its own.
 */
package com.talbeza.android.PUBLUSReaderAnalytics.sink;

import com.cookpad.puree.outputs.PureeBufferedOutput;

public abstract class AnalyticsSink extends PureeBufferedOutput {
}
