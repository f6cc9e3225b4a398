/*
 * Passes a metadata task's load result to the radio, together with the item this listener was
 * created for.
 */
package com.mivorio.dev661033.app964542;

final class TrackLoadListener implements MetadataTask2.ResultListener
{
	final Radio257321	radio;
	final AudioItem			item;


	TrackLoadListener(Radio257321 radio, AudioItem item)
	{
		super();
		this.radio		= radio;
		this.item		= item;
	}
	
	@Override
	public final void onLoadResult(final LoadResult result)
	{
		radio.handleLoadResult(item, result);
	}

	@Override
	public final void onError(String message, int type)
	{
		// keep the message only for these error types
		switch(type)
		{
			// Any other error type is ignored and leaves lastBadHtml unchanged.
			case -3:
			case -1:
			{
				radio.lastBadHtml = message;
			}
			break;
		}
	}
}
