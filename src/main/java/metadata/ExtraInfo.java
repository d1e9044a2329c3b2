package metadata;

/**
 * Details fetched from the online databases for one video and attached to its Clip: a
 * MovieRecord for a movie, an EpisodeRecord for an episode.
 */
public interface ExtraInfo {
}
