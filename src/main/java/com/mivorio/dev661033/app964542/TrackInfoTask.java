package com.mivorio.dev661033.app964542;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups (StreamInfoTask, AssetMetadataTask,
 * RemoteMetadataTask): a station keeps the running one and cancels it. A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
