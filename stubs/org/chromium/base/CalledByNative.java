// Stand-in for Chromium's CalledByNative: marks a Java method that native code calls through JNI.
package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface CalledByNative {
}
