/*
 * Closes dialog 3 on Radio257268 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app964542;

final class Radio257268$18 implements Runnable {
	final Radio257268 this$0;

	Radio257268$18(Radio257268 radio257268) {
		this.this$0= radio257268;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
