// Stand-in for Puree's PureeConfiguration (Puree is not served): which outputs each log class
// goes to, and the Gson that turns a log into its JSON.
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PureeConfiguration {
    final Gson gson;
    final Map<Class<?>, List<PureeOutput>> outputs;

    PureeConfiguration(Gson gson, Map<Class<?>, List<PureeOutput>> outputs) {
        this.gson = gson;
        this.outputs = outputs;
    }

    public static class Builder {
        private final Map<Class<?>, List<PureeOutput>> outputs = new HashMap<Class<?>, List<PureeOutput>>();

        /**
         * The context is ignored in this stub, whereas Puree's builder keeps it to open its
         * default log storage.
         */
        public Builder(Context context) {
        }

        public Builder register(Class<? extends PureeLog> logClass, PureeOutput output) {
            output.configure(new OutputConfiguration());
            List<PureeOutput> list = outputs.get(logClass);
            if (list == null) {
                list = new ArrayList<PureeOutput>();
                outputs.put(logClass, list);
            }
            list.add(output);
            return this;
        }

        public PureeConfiguration build() {
            return new PureeConfiguration(new Gson(), outputs);
        }
    }
}
