// Stand-in for the Fetch download library's request priority, which no registry here serves.
package com.tonyodev.fetch2;

public enum Priority {
    HIGH
}
