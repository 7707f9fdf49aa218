// Stand-in for the Fetch download library's configuration, which no registry here serves. Downloads
// here always run one at a time, so it holds nothing.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration();
        }
    }
}
