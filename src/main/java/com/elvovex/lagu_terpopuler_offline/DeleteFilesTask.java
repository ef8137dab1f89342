/*
 * Runs file deletions off the main thread with AsyncTask and hands one combined result to a
 * callback on the main thread.
 */
package com.elvovex.lagu_terpopuler_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class DeleteFilesTask extends AsyncTask<String,Void,Boolean>
	{
	public interface DeleteCallback
		{
		void onComplete(boolean allDeleted);
		}

	private final DeleteCallback callback;

	public DeleteFilesTask(DeleteCallback callback)
		{
		this.callback=callback;
		}

	@Override
	protected Boolean doInBackground(String... paths)
		{
		boolean allDeleted=true;
		for(String path : paths)
			{
			File file=new File(path);
			// A file that is already gone counts as deleted.
			if(file.exists()&&!file.delete())
				allDeleted=false;
			}
		// An empty path list gives true.
		return allDeleted;
		}

	@Override
	protected void onPostExecute(Boolean allDeleted)
		{
		// AsyncTask runs this on the main thread. A null callback drops the result.
		if(callback!=null)
			callback.onComplete(allDeleted);
		}
	}
