// Stand-in for the Fetch download library's callback type, which no registry here serves.
package com.tonyodev.fetch2core;

public interface Func<R> {

    void call(R result);
}
