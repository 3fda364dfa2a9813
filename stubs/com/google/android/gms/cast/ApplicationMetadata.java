// Stand-in for Play Services' cast ApplicationMetadata: describes a receiver app on a cast device
// (none is ever reached here).
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
