/*
 * Gives AudioSystem one mixer, described by INFO, for the MIDI player to open lines on. The mixer
 * and every line it returns are new Silence objects, each keeping only the format, buffer size and
 * open flag given to it. A line reports all bytes written, never fills, and reports position zero.
 * Most other Line and Mixer methods do nothing or return empty arrays.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

// A test stand-in for the sound device, which this machine lacks: without it MicroEmulator's
// MIDI player cannot open the synthesizer's line. The mixer hands out lines that take the
// audio and drop it, write() sleeping for as long as the bytes would play.
public final class SilentMixer extends MixerProvider
{

	/**
	 * An anonymous subclass, because the Mixer.Info constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info( "silent", "tests", "no sound device", "1" ) {
	};

	public Mixer.Info[] getMixerInfo( )
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(final Mixer.Info info)
	{
		// A null info means the default mixer and is accepted. Any info other than INFO is
		// rejected.
		if (info != null && info != INFO)
			throw new IllegalArgumentException( );
		// A fresh Silence on each call, so no state is shared between mixers.
		return new Silence( );
	}

	// the mixer, and each line it hands out
	static final class Silence implements Mixer, SourceDataLine
	{

		/**
		 * Set only by open, which must come before write: write reads the frame size and rate from
		 * it.
		 */
		private AudioFormat format;

		/**
		 * Returned by both getBufferSize and available, so a writer always sees the whole buffer
		 * free.
		 */
		private int bufferSize;

		private boolean open;

		public void open(final AudioFormat format, final int bufferSize)
		{
			this.format = format;
			this.bufferSize = bufferSize;
			open = true;
		}

		public int write(final byte[] b, final int off, final int len)
		{
			// The byte count is multiplied by 1e9 in long arithmetic before dividing, which keeps
			// precision without int overflow. For example, 16-bit stereo at 44100 Hz has a frame
			// size of 4, so 4410 bytes give 4410e9 / 4 / 44100 = 25,000,000 ns, that is 25 ms.
			final long nanos = len * 1000000000L / format.getFrameSize( ) / (long) format.getFrameRate( );
			try
			{
				// Thread.sleep takes whole milliseconds plus the remaining 0 to 999,999
				// nanoseconds.
				Thread.sleep( nanos / 1000000, (int) (nanos % 1000000) );
			}
			catch (final InterruptedException e)
			{
			}
			// An interrupt only cuts the wait short; all bytes are still reported as written.
			return len;
		}

		public Line getLine(final Line.Info info)
		{
			// Every request gets a new, unopened line, whatever the info.
			return new Silence( );
		}

		public boolean isLineSupported(final Line.Info info)
		{
			// Only source data lines are supported.
			return info.getLineClass( ) == SourceDataLine.class;
		}

		public Line.Info[] getSourceLineInfo( )
		{
			return new Line.Info[] { new Line.Info( SourceDataLine.class ) };
		}

		public Line.Info getLineInfo( )
		{
			return new DataLine.Info( SourceDataLine.class, format );
		}

		/**
		 * Uses a 4096-byte buffer when no size is given.
		 */
		public void open(final AudioFormat format) { open( format, 4096 ); }
		public void open( ) { open = true; }
		public void close( ) { open = false; }
		public boolean isOpen( ) { return open; }
		/**
		 * Running and active simply follow the open flag.
		 */
		public boolean isRunning( ) { return open; }
		public boolean isActive( ) { return open; }
		public AudioFormat getFormat( ) { return format; }
		public int getBufferSize( ) { return bufferSize; }
		public int available( ) { return bufferSize; }
		public void drain( ) { }
		public void flush( ) { }
		public void start( ) { }
		public void stop( ) { }
		public int getFramePosition( ) { return 0; }
		public long getLongFramePosition( ) { return 0; }
		public long getMicrosecondPosition( ) { return 0; }
		public float getLevel( ) { return AudioSystem.NOT_SPECIFIED; }
		public Control[] getControls( ) { return new Control[0]; }
		public boolean isControlSupported(final Control.Type type) { return false; }
		public Control getControl(final Control.Type type) { throw new IllegalArgumentException( ); }
		public void addLineListener(final LineListener listener) { }
		public void removeLineListener(final LineListener listener) { }
		public Mixer.Info getMixerInfo( ) { return INFO; }
		public Line.Info[] getSourceLineInfo(final Line.Info info) { return getSourceLineInfo( ); }
		public Line.Info[] getTargetLineInfo( ) { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(final Line.Info info) { return new Line.Info[0]; }
		public int getMaxLines(final Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines( ) { return new Line[0]; }
		public Line[] getTargetLines( ) { return new Line[0]; }
		public void synchronize(final Line[] lines, final boolean maintainSync) { }
		public void unsynchronize(final Line[] lines) { }
		public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }
	}
}
