// Stand-in for the andfly download library: told of every change of a task, on the main thread.
package com.andfly.download;

public interface DownloadObserver {
    void onDownloadChanged(DownloadManager manager);
}
