/**
 * Cycles a wrapping index through a frame list; setFrames restarts at zero.
 */
class FrameAnimator
{

	int[] frames;

	int frameIndex = 0;

	public final void setFrames(int[] newFrames)
	{
		frames = newFrames;
		this.frameIndex = 0;
	}

	public final void nextFrame( )
	{
		this.frameIndex = (frameIndex + 1) % frames.length;
	}
}
