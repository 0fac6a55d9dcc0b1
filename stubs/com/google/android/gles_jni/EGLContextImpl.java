// Stand-in for the framework's EGL context, which builds a GL whose native library only a device
// has (EGL10's constants create one under Robolectric). With the display-less EGL stand-in beside
// it (EGLImpl) no context is ever made current, so it has no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
