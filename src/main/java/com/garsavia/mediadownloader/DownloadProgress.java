/*
 * Immutable pair of a request and its percent complete: 100 means done, -1 means failed.
 */
package com.garsavia.mediadownloader;

import com.garsavia.mediadownloader.DownloadHelper.DownloadRequest;

public final class DownloadProgress {
	public final DownloadRequest request;
	public final int progress;

	public DownloadProgress(DownloadRequest request, int progress) {
		this.request = request;
		this.progress = progress;
	}
}
