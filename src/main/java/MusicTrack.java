/**
 * A music resource: play(loops) with -1 for ever, and stop().
 */
public final class MusicTrack extends SoundClip
{
	public MusicTrack(String resource, String contentType)
	{
		super(resource, contentType);
	}
}
