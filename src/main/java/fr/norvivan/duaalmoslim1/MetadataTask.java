package fr.norvivan.duaalmoslim1;

import android.os.AsyncTask;

/** A track info lookup, run off the main thread; its listener hears the result on it. */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
	{
	}
