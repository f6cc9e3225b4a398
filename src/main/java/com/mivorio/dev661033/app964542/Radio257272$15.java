package com.mivorio.dev661033.app964542;

final class Radio257272$15 implements MetadataTask2.ResultListener {
    final Radio257272 owner;
    final AudioItem item;
    
    Radio257272$15(Radio257272 radio257272, AudioItem audioItem) {
        super();
        this.owner = radio257272;
        this.item = audioItem;
    }
    
    @Override
    public final void onError(String s, int n) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
        if(n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onResult(LoadResult loadResult) {
        // Passes the result to the owner along with the item it belongs to.
        Radio257272.access$3100(this.owner, this.item, loadResult);
    }
}
