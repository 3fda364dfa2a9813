// Stand-in for Chromium's JNINamespace: names the C++ namespace of a class's native methods.
package org.chromium.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface JNINamespace {
    String value();
}
