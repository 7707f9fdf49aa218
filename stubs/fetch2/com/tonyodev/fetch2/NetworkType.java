// Stand-in for the Fetch download library's network type, which no registry here serves.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
