/*
 * Once playback starts, slides the video over-panel in, then runs the show task.
 */
package tv.tok;

class VideoAdLoadedRunnable implements Runnable
{
	final VideoAdHandler handler;

	VideoAdLoadedRunnable(VideoAdHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run()
	{
		handler.overlay.requestShowOverpanel(handler.show);
	}
}
