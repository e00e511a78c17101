package jp.co.welrenix.girlsmons.downloader;

/**
 * Receives the download progress as a fraction, and each state change, from FileDownloader.
 */
public interface FileDownloaderCallbacks
{
	enum State
	{
		Idle,
		Connecting,
		FileNotFound,
		Downloading,
		SdcardUnavailable,
		Complete,
		Failed,
	}

	public void onProgress(float progress);
	public void onStateChanged(State newState);
}
