// Stand-in for Puree's OutputConfiguration (Puree is not served): an output's settings, handed to
// its configure() when it is registered. The outputs here keep it as it is.
package com.cookpad.puree.outputs;

public class OutputConfiguration {
}
