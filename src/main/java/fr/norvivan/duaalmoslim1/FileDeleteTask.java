package fr.norvivan.duaalmoslim1;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells the callback on it whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
	{
	public interface Callback
		{
		void onResult(boolean success);
		}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
		{
			this.callback = callback;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
			boolean success = true;
			for (String path : paths)
				{
					File file = new File(path);
					// A file that was already absent counts as deleted; one failure makes the
					// result false, but the remaining paths are still tried.
					success &= file.delete() || !file.exists();
				}
			return success;
		}

	@Override
	protected void onPostExecute(Boolean success)
		{
			if (callback != null)
				callback.onResult(success);
		}
	}
