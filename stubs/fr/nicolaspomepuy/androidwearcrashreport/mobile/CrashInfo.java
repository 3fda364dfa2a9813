// Stand-in for the Android Wear crash report library's CrashInfo: a crash received from the watch.
package fr.nicolaspomepuy.androidwearcrashreport.mobile;

public class CrashInfo {
}
