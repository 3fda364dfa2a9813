// Stand-in for Chromium's ProcessInitException: the browser process could not be started.
package org.chromium.base.library_loader;

public class ProcessInitException extends Exception {
}
