// Stand-in for the Fetch download library's error, which no registry here serves: it tells why a
// download failed.
package com.tonyodev.fetch2;

public class Error {

    private final String description;

    public Error(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
