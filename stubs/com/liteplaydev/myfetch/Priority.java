// Stand-in for the Fetch download library's Priority (not served on Maven Central).
package com.liteplaydev.myfetch;

public enum Priority { LOW, NORMAL, HIGH }
