// Stand-in for the Fetch download library's Func callback (com.liteplaydev.myfetch is not served on Maven Central).
package com.liteplaydev.myfetch;

public interface Func<T> {
    void call(T result);
}
