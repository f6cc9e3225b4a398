package com.mivorio.dev661033.app964542;

// Hands a load result to the activity and remembers URLs that could not be loaded.
final class Radio257264$15 implements UrlLoader.ResultListener {
	final Radio257264 radio;
	final AudioItem item;

	Radio257264$15 (Radio257264 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult argLoadResult)	{
		Radio257264.access$3100(radio, item, argLoadResult);
	}

	@Override
	public final void onError(String argString, int argInt) {
		// Only codes -3 and -1 record the URL in lastBadUrl; other error codes are ignored.
		if ((argInt == -3) || (argInt == -1)) {
			radio.lastBadUrl = argString;
		}
	}
}
