// Stand-in for Puree's PureeOutput (Puree is not served): one destination of logs, which gets each
// log as a Gson JsonObject in emit().
package com.cookpad.puree.outputs;

import com.google.gson.JsonObject;

public abstract class PureeOutput {
    public abstract String type();

    public abstract OutputConfiguration configure(OutputConfiguration conf);

    public abstract void emit(JsonObject jsonLog);
}
