// Stand-in for the Fetch download library's download block, which no registry here serves. Downloads
// here run in one block, so it carries nothing.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
