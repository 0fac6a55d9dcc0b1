// Stand-in for Puree's entry point (Puree is not served): send() turns a log into JSON with the
// configuration's Gson and hands it to each output registered for the log's class, at once and on
// the caller's thread.
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonObject;

import java.util.List;

public class Puree {
    private static volatile PureeConfiguration configuration;

    public static class NotInitializedException extends IllegalStateException {
        public NotInitializedException() {
            super("Puree is not initialized");
        }
    }

    public static synchronized void initialize(PureeConfiguration conf) {
        configuration = conf;
    }

    public static void send(PureeLog log) {
        PureeConfiguration conf = configuration;
        if (conf == null) {
            throw new NotInitializedException();
        }
        List<PureeOutput> outputs = conf.outputs.get(log.getClass());
        if (outputs == null) {
            return;
        }
        for (PureeOutput output : outputs) {
            JsonObject json = conf.gson.toJsonTree(log).getAsJsonObject();
            output.emit(json);
        }
    }
}
