// Stand-in for Fabric's Kit (Fabric is not served; a plain stand-in): a module Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
